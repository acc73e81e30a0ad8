// Small replacement for HttpCore's HttpRequest (request line, headers and parameters), under the obfuscated name the project uses.
package d.a.a.a;

import java.util.ArrayList;
import java.util.List;

public class q {
    private final e0 a;
    private final List<String[]> b = new ArrayList<>();
    private d.a.a.a.t0.e_2 c;

    public q(String method, c0 version) {
        this.a = new e0(method, version);
    }

    public e0 j() {
        return this.a;
    }

    // containsHeader: header names match without regard to case
    public boolean c(String name) {
        return this.b(name) != null;
    }

    // addHeader
    public void a(String name, String value) {
        this.b.add(new String[]{d.a.a.a.x0.a_2.a(name, "Header name"), value});
    }

    // value of the first header of that name, or null
    public String b(String name) {
        for (String[] header : this.b) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    public d.a.a.a.t0.e_2 g() {
        return this.c;
    }

    public void a(d.a.a.a.t0.e_2 params) {
        this.c = params;
    }
}
