// Small replacement for HttpCore's HttpHost (host name and port), under the obfuscated name the project uses.
package d.a.a.a;

public final class n {
    private final String a;
    private final int b;

    public n(String hostName, int port) {
        this.a = d.a.a.a.x0.a_2.a(hostName, "Host name");
        this.b = port;
    }

    // toHostString: "host:port", or the host alone when the port is unknown (-1)
    public String g() {
        if (this.b == -1) {
            return this.a;
        }
        return this.a + ':' + this.b;
    }
}
