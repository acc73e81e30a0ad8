// Stand-in for the purchase client of OneStore's IAP client library, with its listener interfaces,
// under the obfuscated names the project uses (plain stand-in, not the real library or service).
// It answers unpaid: it connects, billing is supported, every product asked for is described, no
// purchase is owned, and every purchase flow ends cancelled by the user (code 1) without a payment.
// Only a test's own call to addOwnedPurchase gives it an owned purchase; consuming removes it.
// Like the real client it checks each owned purchase's signature (SHA1withRSA over the purchase
// JSON, Base64) against the public key it is created with. Answers come later on the main thread.
package a.a.b.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class h {

    private static final int CODE_USER_CANCELED = 1;
    private static final int CODE_ITEM_NOT_OWNED = 8;
    private static final int CODE_SIGNATURE_MISMATCH = 9;

    private static final List<a.a.b.a.i> owned = new ArrayList<>();

    private final String publicKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    /** Test hook: the store owns this purchase from now on. */
    public static void addOwnedPurchase(String purchaseJson, String signature) {
        try {
            a.a.b.a.i purchase = new a.a.b.a.i(purchaseJson, signature);
            synchronized (owned) {
                owned.add(purchase);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void clearOwnedPurchases() {
        synchronized (owned) {
            owned.clear();
        }
    }

    /**
     * The context is never used, so no OneStore service is bound; the library's client connects to
     * that service through it.
     */
    public h(Context context, String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Would start the update or install of the OneStore service app; the stand-in's service is
     * always current, so nothing is started.
     */
    public static void a(Activity activity) {
    }

    /** Connects to the service. */
    public void a(final q listener) {
        // Connecting always succeeds at once, so q's a() and c() are never called. The library
        // reports an outdated service app or a lost connection through them.
        connected = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.b();
            }
        });
    }

    /** Ends the connection; answers not yet given are dropped. */
    public void b() {
        connected = false;
    }

    /** Whether in-app billing is supported. */
    public void a(int apiVersion, final h_2 listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    /** The owned purchases of the type; one whose signature does not verify fails the query. */
    public void a(int apiVersion, String productType, final o listener) {
        // productType and apiVersion are ignored, so every owned purchase comes back whatever its
        // type. The continuation key is always null, so there is never a second page.
        final List<a.a.b.a.i> purchases;
        synchronized (owned) {
            purchases = new ArrayList<>(owned);
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (a.a.b.a.i purchase : purchases) {
                    if (!verify(purchase)) {
                        listener.a(new f(CODE_SIGNATURE_MISMATCH, "Purchase signature does not match"));
                        return;
                    }
                }
                listener.a(purchases, null);
            }
        });
    }

    /** Consumes an owned purchase. */
    public void a(int apiVersion, final a.a.b.a.i purchase, final i listener) {
        final boolean removed;
        synchronized (owned) {
            // i does not override equals, so remove matches by identity. Only the very purchase
            // object a query handed out is consumed, not an equal one rebuilt from the same JSON.
            removed = owned.remove(purchase);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (removed) {
                    listener.a(purchase);
                } else {
                    listener.a(new f(CODE_ITEM_NOT_OWNED, "Item not owned"));
                }
            }
        });
    }

    /** Describes each product asked for, its id serving as its title. */
    public void a(int apiVersion, ArrayList<String> productIds, final String productType, final n listener) {
        final List<g> details = new ArrayList<>();
        for (String productId : productIds) {
            details.add(new g(productId, productId, productType));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(details);
            }
        });
    }

    /** The purchase flow: no payment screen, the buyer backs out. */
    public void a(int apiVersion, Activity activity, int requestCode, String productId, String productName,
                  String productType, String developerPayload, String gameUserId,
                  boolean promotionApplicable, final m listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(new f(CODE_USER_CANCELED, "User canceled"));
            }
        });
    }

    /**
     * Hands a purchase screen's result to the running purchase flow. The stand-in never opens one,
     * so there is none to take.
     */
    public boolean a(Intent data) {
        return false;
    }

    private void post(final Runnable answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) answer.run();
            }
        });
    }

    private boolean verify(a.a.b.a.i purchase) {
        String signature = purchase.signature();
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchase.c().getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /** Service connection: b() connected, a() the service app needs an update, c() disconnected. */
    public interface q {
        void b();

        void a();

        void c();
    }

    /** Error callbacks every request listener has: a(f) error result, a() service app needs an update, b() security error, c() service unreachable. */
    public interface ErrorListener {
        void a(f error);

        void a();

        void b();

        void c();
    }

    /** Billing support. */
    public interface h_2 extends ErrorListener {
        void onSuccess();
    }

    /** Owned purchases. */
    public interface o extends ErrorListener {
        void a(List<a.a.b.a.i> purchases, String continuationKey);
    }

    /** Consume. */
    public interface i extends ErrorListener {
        void a(a.a.b.a.i purchase);
    }

    /** Product details. */
    public interface n extends ErrorListener {
        void a(List<g> productDetails);
    }

    /** Purchase flow. */
    public interface m extends ErrorListener {
        void a(a.a.b.a.i purchase);
    }
}
