// Small replacement for HttpCore's HttpInetConnection (a connection over an internet socket), under the obfuscated name the project uses.
package d.a.a.a;

import java.net.InetAddress;

public interface o
extends j {
    InetAddress getRemoteAddress();

    // remote port
    int e();
}
