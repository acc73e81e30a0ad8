// Small replacement for HttpCore's HttpParams (named request parameters), under the obfuscated name the project uses.
package d.a.a.a.t0;

public interface e_2 {
    // getParameter, null when unset
    Object b(String name);
}
