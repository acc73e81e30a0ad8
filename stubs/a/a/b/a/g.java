// Stand-in for a product detail of OneStore's IAP client library, under the obfuscated name the
// project uses (plain stand-in, not the real library): a() product id, b() title, c() product type.
package a.a.b.a;

public class g {
    private final String productId;
    private final String title;
    private final String type;

    public g(String productId, String title, String type) {
        this.productId = productId;
        this.title = title;
        this.type = type;
    }

    public String a() {
        return productId;
    }

    public String b() {
        return title;
    }

    public String c() {
        return type;
    }

    @Override
    public String toString() {
        return "ProductDetail{productId=" + productId + ", title=" + title + ", type=" + type + "}";
    }
}
