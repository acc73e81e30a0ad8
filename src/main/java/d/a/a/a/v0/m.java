/*
 * Request interceptor that adds a User-Agent header when none is present. The request's
 * http.useragent parameter is preferred over the string given to the constructor.
 */
package d.a.a.a.v0;

import d.a.a.a.q;
import d.a.a.a.r;

public class m
implements r {
    private final String a;

    /**
     * With no string given, only the http.useragent parameter can supply a value. If that is also
     * absent, no header is added.
     */
    public m() {
        this(null);
    }

    public m(String string) {
        this.a = string;
    }

    @Override
    public void a(q request, e_2 context) {
        d.a.a.a.x0.a_2.a(request, "HTTP request");
        // An existing User-Agent is always kept; neither source replaces it.
        if (!request.c("User-Agent")) {
            String string = null;
            d.a.a.a.t0.e_2 httpParams = request.g();
            if (httpParams != null) {
                string = (String)httpParams.b("http.useragent");
            }
            if (string == null) {
                string = this.a;
            }
            if (string != null) {
                request.a("User-Agent", string);
            }
        }
    }
}
