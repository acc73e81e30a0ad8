/*
 * Request interceptor that adds a Host header when the request lacks one. The host comes from
 * coreContext.c(), or, when that is null, from the remote address and port of the connection when
 * it is an o. A request whose j().e() equals CONNECT and whose version passes ver.c(v.e) is
 * skipped entirely. When no host can be found, the outcome depends on that same version test.
 */
package d.a.a.a.v0;

import d.a.a.a.b0;
import d.a.a.a.c0;
import d.a.a.a.o;
import d.a.a.a.q;
import d.a.a.a.r;
import d.a.a.a.v;

import java.net.InetAddress;

public class l
implements r {
    @Override
    public void a(q request, e_2 context) throws b0 {
        d.a.a.a.n targetHost;
        d.a.a.a.x0.a_2.a(request, "HTTP request");
        f coreContext = f.a(context);
        c0 ver = request.j().a();
        // CONNECT is matched without regard to case.
        if (request.j().e().equalsIgnoreCase("CONNECT") && ver.c(v.e)) {
            return;
        }
        if (!request.c("Host")) {
            targetHost = coreContext.c();
            if (targetHost == null) {
                d.a.a.a.j conn = coreContext.a();
                o inetConnection = null;
                if (conn instanceof o) {
                    inetConnection = (o)conn;
                }
                if (inetConnection != null) {
                    // InetAddress.getHostName can do a reverse name lookup, so this fallback can
                    // block on DNS.
                    InetAddress address = inetConnection.getRemoteAddress();
                    int port = inetConnection.e();
                    if (address != null) {
                        targetHost = new d.a.a.a.n(address.getHostName(), port);
                    }
                }
                // With no host found, a request whose version passes ver.c(v.e) is sent without
                // Host, and any other request fails with b0.
                if (targetHost == null) {
                    if (ver.c(v.e)) return;
                    throw new b0("Target host missing");
                }
            }
            // The header value is targetHost.g(), whichever source supplied the host.
            request.a("Host", targetHost.g());
        }
    }
}
