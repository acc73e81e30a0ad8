// Small replacement for HttpCore's RequestLine (a request's method and protocol version), under the obfuscated name the project uses.
package d.a.a.a;

public class e0 {
    private final String a;
    private final c0 b;

    public e0(String method, c0 version) {
        this.a = d.a.a.a.x0.a_2.a(method, "Method");
        this.b = d.a.a.a.x0.a_2.a(version, "Version");
    }

    public c0 a() {
        return this.b;
    }

    public String e() {
        return this.a;
    }
}
