// Small replacement for HttpCore's HttpRequestInterceptor (works on a request before it is sent), under the obfuscated name the project uses.
package d.a.a.a;

public interface r {
    void a(q request, d.a.a.a.v0.e_2 context) throws b0;
}
