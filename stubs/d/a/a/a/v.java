// Small replacement for HttpCore's HttpVersion (an HTTP protocol version), under the obfuscated name the project uses.
package d.a.a.a;

public final class v
extends c0 {
    public static final v e = new v(1, 0);

    public v(int major, int minor) {
        super("HTTP", major, minor);
    }
}
