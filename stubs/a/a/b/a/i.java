// Stand-in for the purchase data of OneStore's IAP client library, under the obfuscated name the
// project uses (plain stand-in, not the real library): a() order id, b() product id, c() the
// purchase's original JSON. The signature is what the client checks against the app's public key.
package a.a.b.a;

import org.json.JSONException;
import org.json.JSONObject;

public class i {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String productId;

    /**
     * The JSON's "orderId" and "productId" are read; a missing one stays null.
     */
    public i(String originalJson, String signature) throws JSONException {
        JSONObject o = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
        // Only orderId and productId are read; the library's purchase data also exposes other
        // fields, such as the purchase token.
        this.orderId = o.optString("orderId", null);
        this.productId = o.optString("productId", null);
    }

    public String a() {
        return orderId;
    }

    public String b() {
        return productId;
    }

    public String c() {
        return originalJson;
    }

    String signature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseData: " + originalJson;
    }
}
