// Small replacement for HttpCore's HttpCoreContext (typed view of an HTTP context's target host and connection), under the obfuscated name the project uses.
package d.a.a.a.v0;

public class f {
    private final e_2 a;

    private f(e_2 context) {
        this.a = context;
    }

    // adapt
    public static f a(e_2 context) {
        return new f(d.a.a.a.x0.a_2.a(context, "HTTP context"));
    }

    // getConnection ("http.connection")
    public d.a.a.a.j a() {
        return (d.a.a.a.j)this.a.a("http.connection");
    }

    // getTargetHost ("http.target_host")
    public d.a.a.a.n c() {
        return (d.a.a.a.n)this.a.a("http.target_host");
    }
}
