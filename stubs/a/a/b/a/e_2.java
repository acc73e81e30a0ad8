// Stand-in for the product type of OneStore's IAP client library, under the obfuscated name the
// project uses (plain stand-in, not the real library). b() is the type's name as the client takes it.
package a.a.b.a;

public enum e_2 {
    IN_APP("inapp");

    private final String type;

    e_2(String type) {
        this.type = type;
    }

    public String b() {
        return type;
    }
}
