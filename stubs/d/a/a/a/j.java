// Small replacement for HttpCore's HttpConnection (an open HTTP connection), under the obfuscated name the project uses.
package d.a.a.a;

public interface j {
}
