// Small replacement for HttpCore's HttpEntity (a message body), under the obfuscated name the project uses.
package d.a.a.a;

import java.io.IOException;
import java.io.InputStream;

public interface k {
    // isStreaming
    boolean g();

    // getContent
    InputStream t0() throws IOException;

    // getContentLength, negative when unknown
    long n();
}
