// Stand-in for the error result of OneStore's IAP client library, under the obfuscated name the
// project uses (plain stand-in, not the real library): b() is the code, d() the message.
package a.a.b.a;

public class f {
    private final int code;
    private final String message;

    public f(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int b() {
        return code;
    }

    public String d() {
        return message;
    }

    @Override
    public String toString() {
        return "IapResult{code=" + code + ", message=" + message + "}";
    }
}
