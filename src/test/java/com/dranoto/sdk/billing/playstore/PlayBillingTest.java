/*
 * Runs the SDK under a Play Store package name and checks that, with no licence key, every job
 * fails. It then drives BillingHelper directly against the InAppBillingStandInService binder,
 * using an RSA key pair made fresh for each test. Purchases signed with that pair verify and
 * others do not. The consume tests go through GooglePurchaseActivity, with its fields set by
 * reflection.
 */
package com.dranoto.sdk.billing.playstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingStandInService;
import com.dranoto.sdk.GameTestBase;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.OneStoreExBillingTest;
import com.dranoto.sdk.billing.PurchaseManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.sdk.PurchaseBridge;

/** A Play Store game: every job ends at the empty licence key; BillingHelper is tested with a key of the test's own. */
@Config(application = PlayBillingTest.PlayGame.class)
public class PlayBillingTest extends GameTestBase {

    /**
     * Differs from PangApplication only in its package name, under which the SDK picks
     * PlayStorePurchaseManager.
     */
    public static class PlayGame extends PangApplication {
        @Override
        public String getPackageName() {
            return "com.dranoto.game.google";
        }
    }

    private KeyPair keys;

    @Before
    public void bindStandIn() throws Exception {
        // Each test gets new keys and an empty owned list. bindService for that action and package
        // is wired to the service's binder.
        keys = newKeys();
        InAppBillingStandInService.clearOwnedPurchases();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(InAppBillingStandInService.ACTION_BIND).setPackage(InAppBillingStandInService.PACKAGE),
                InAppBillingStandInService.COMPONENT, InAppBillingStandInService.getBinder());
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private String key() {
        // The public key's X.509 encoding, base64 without line breaks, is the form BillingHelper
        // takes as its key.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** The service owns a purchase signed with the private key of these keys. */
    private static void own(KeyPair by, String sku, String orderId, String token) throws Exception {
        // The JSON is built by hand, so the signed bytes are exactly the string the service stores
        // and later verifies.
        String json = "{\"productId\":\"" + sku + "\",\"orderId\":\"" + orderId + "\",\"purchaseToken\":\"" + token + "\"}";
        // SHA1withRSA over the UTF-8 bytes; the signature is stored as base64 without wrapping.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(by.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        InAppBillingStandInService.addOwnedPurchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    private static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        // Polls up to 2000 times, idling the main looper and sleeping 5 ms each round, so at least
        // 10 s in all. It returns null if nothing arrives.
        for (int i = 0; i < 2000 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return answer.get();
    }

    private static BillingHelper setUp(String key) throws Exception {
        BillingHelper helper = new BillingHelper(RuntimeEnvironment.getApplication(), key);
        AtomicReference<IabResult> setup = new AtomicReference<>();
        helper.startSetup(setup::set);
        // Response 0 means setup succeeded; anything else stops the test here.
        assertEquals(0, await(setup).getResponseCode());
        return helper;
    }

    private static IabResult query(BillingHelper helper, AtomicReference<Inventory> inventory) throws Exception {
        AtomicReference<IabResult> result = new AtomicReference<>();
        // The listener sets the inventory before the result, so once await returns, the inventory
        // is already set.
        helper.queryInventoryAsync((r, i) -> {
            inventory.set(i);
            result.set(r);
        });
        return await(result);
    }

    @Test
    public void everyJobEndsAtTheEmptyLicenceKey() {
        startSdk();
        assertTrue(PurchaseManager.getInstance() instanceof PlayStorePurchaseManager);
        run("PurchaseBridge.queryConsumables", "PurchaseBridge.purchase2 gem_100 dev-1", "PurchaseBridge.consume2 gem_100 GPA.1");
        PurchaseBridge.purchase2(null, "dev-1");
        game.settle();
        // 5 comes from the purchase and 2 from the null product; query and consume report only in
        // the log.
        assertEquals(List.of("AppActivity.onPurchase(5, )", "AppActivity.onPurchase(2, )"), calls());
        assertTrue(OneStoreExBillingTest.logs().containsAll(
                List.of("Purchase Query Failed", "Consume Failed: not found purchase key in string resources")));
    }

    @Test
    public void billingHelperAnswersUnpaidAndRefusesPurchasesThatDoNotVerify() throws Exception {
        BillingHelper helper = setUp(key());
        AtomicReference<Inventory> inventory = new AtomicReference<>();
        assertTrue(query(helper, inventory).isSuccess());
        assertTrue(inventory.get().getPurchaseKeys().isEmpty());
        AtomicReference<IabResult> bought = new AtomicReference<>();
        helper.launchPurchaseFlow(game.game(), "gem_100", 1001, (r, p) -> bought.set(r), "{}");
        assertEquals(1, await(bought).getResponseCode());

        // Signed with an unrelated pair, the purchase fails verification. After clearing, the same
        // purchase signed with the test's pair succeeds.
        own(newKeys(), "gem_100", "GPA.1", "t1");
        assertEquals(BillingHelper.ERROR_VERIFICATION_FAILED, query(helper, inventory).getResponseCode());
        InAppBillingStandInService.clearOwnedPurchases();
        own(keys, "gem_100", "GPA.1", "t1");
        assertTrue(query(helper, inventory).isSuccess());
        assertEquals("GPA.1", inventory.get().getPurchase("gem_100").getOrderId());
    }

    /** GooglePurchaseActivity's consume from behind its key check, its helper made with the test's key. */
    private BillingCallback.ConsumeResult consume(ConsumableReceipt receipt) throws Exception {
        AtomicReference<BillingCallback.ConsumeResult> result = new AtomicReference<>();
        PurchaseManager.getInstance().consume(game.game(), receipt, new BillingCallback<BillingCallback.ConsumeResult>() {
            @Override
            public void onResult(BillingCallback.ConsumeResult r) {
                result.set(r);
            }
        });
        // consume starts GooglePurchaseActivity by intent. The test builds that activity from the
        // intent without creating it, then injects process type 2, the receipt and a helper
        // holding the test's key.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        GooglePurchaseActivity activity = Robolectric.buildActivity(GooglePurchaseActivity.class, started).get();
        BillingHelper helper = new BillingHelper(activity, key());
        for (Object[] f : new Object[][]{{"processType", 2}, {"receipt", receipt}, {"billingHelper", helper}}) {
            Field field = GooglePurchaseActivity.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(activity, f[1]);
        }
        // Starting setup with the activity's own listener runs its consume path, whose answer
        // reaches the callback above.
        helper.startSetup(activity.setupListener);
        return await(result);
    }

    @Test
    public void consumeTakesOwnedPurchasesWhoseOrderIdsMatchIgnoringCase() throws Exception {
        // Order ids are compared ignoring case, so the owned "gpa.1" matches the receipt's
        // "GPA.1". gem_200's GPA.9 matches no owned order, and "gpa.2" matches the owned GPA.2.
        own(keys, "gem_100", "gpa.1", "t1");
        own(keys, "gem_200", "GPA.2", "t2");
        // the receipt is walked (no smaller than the owned list): only gem_100's order matches
        assertEquals(1, consume(new ConsumableReceipt("gem_100", "GPA.1").put("gem_200", "GPA.9")).getSuccessCount());
        // the owned list is walked (smaller than the receipt)
        assertEquals(1, consume(new ConsumableReceipt("gem_200", "gpa.2").put("gem_300", "GPA.3")).getSuccessCount());
        // No owned order matches this receipt, so the result is response 12 with "Invalid product
        // id".
        BillingCallback.ConsumeResult none = consume(new ConsumableReceipt("gem_100", "GPA.1"));
        assertEquals(12, none.getResponse());
        assertEquals("Invalid product id", none.getMessage());
    }
}
