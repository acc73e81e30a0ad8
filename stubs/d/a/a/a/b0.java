// Small replacement for HttpCore's ProtocolException (a request breaks the HTTP protocol), under the obfuscated name the project uses.
package d.a.a.a;

public class b0
extends Exception {
    public b0(String message) {
        super(message);
    }
}
