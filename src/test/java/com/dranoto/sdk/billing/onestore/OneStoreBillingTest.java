/*
 * Runs the game with an application whose resources report onestore_externalbilling as false.
 * Under it the SDK picks OneStorePurchaseManager without the web payment. The test checks that
 * query, purchase and consume all fail on the missing purchase key.
 */
package com.dranoto.sdk.billing.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.dranoto.sdk.GameTestBase;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.R;
import com.dranoto.sdk.billing.OneStoreExBillingTest;
import com.dranoto.sdk.billing.PurchaseManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import app.sdk.PurchaseBridge;

/** A OneStore game without external billing: every job ends at the empty public key. */
@Config(application = OneStoreBillingTest.OneStoreGame.class)
public class OneStoreBillingTest extends GameTestBase {

    public static class OneStoreGame extends PangApplication {
        private Resources resources;

        @Override
        public Resources getResources() {
            // The wrapping Resources is built once and cached, so every call returns the same
            // object.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // Only that one flag is forced to false; every other boolean comes from
                        // the real resources.
                        return id != R.bool.onestore_externalbilling && super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void everyJobEndsAtTheEmptyPublicKey() {
        startSdk();
        assertTrue(PurchaseManager.getInstance() instanceof OneStorePurchaseManager);
        run("PurchaseBridge.queryConsumables", "PurchaseBridge.purchase2 gem_100 dev-1", "PurchaseBridge.consume2 gem_100 order-1");
        PurchaseBridge.purchase2(null, "dev-1");
        game.settle();
        // Only two callbacks are recorded: 5 for the purchase and 2 for the null product. Query
        // and consume report through the log only.
        assertEquals(List.of("AppActivity.onPurchase(5, )", "AppActivity.onPurchase(2, )"), calls());
        assertTrue(OneStoreExBillingTest.logs().containsAll(
                List.of("Purchase Query Failed", "Consume Failed: not found purchase key in string resources")));
    }
}
