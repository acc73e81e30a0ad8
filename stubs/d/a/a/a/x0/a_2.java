// Small replacement for HttpCore's Args (argument checks), under the obfuscated name the project uses.
package d.a.a.a.x0;

public final class a_2 {
    private a_2() {
    }

    // check
    public static void a(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    // notNull
    public static <T> T a(T argument, String name) {
        if (argument == null) {
            throw new IllegalArgumentException(name + " may not be null");
        }
        return argument;
    }
}
