// Small replacement for HttpCore's HttpContext (named attributes of an HTTP exchange), under the obfuscated name the project uses.
package d.a.a.a.v0;

public interface e_2 {
    // getAttribute, null when unset
    Object a(String name);
}
