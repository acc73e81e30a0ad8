// Small replacement for HttpCore's ProtocolVersion (protocol name with major and minor number), under the obfuscated name the project uses.
package d.a.a.a;

public class c0 {
    private final String a;
    private final int b;
    private final int c;

    public c0(String protocol, int major, int minor) {
        this.a = d.a.a.a.x0.a_2.a(protocol, "Protocol name");
        this.b = major;
        this.c = minor;
    }

    // lessEquals: same protocol, and this version is not above the other one
    public boolean c(c0 version) {
        if (!this.a.equals(version.a)) {
            return false;
        }
        int delta = this.b - version.b;
        if (delta == 0) {
            delta = this.c - version.c;
        }
        return delta <= 0;
    }
}
