/*
 * Runs query, purchase and consume through PurchaseBridge against
 * onestoreex.OneStorePurchaseManager, where payment goes through a web page and the server's
 * /IamPort endpoints. Callbacks reach AppActivity as recorded strings, and their last argument is
 * decrypted through the server. Other tests check each error code with its /SDKLog entry, and
 * round-trip ConsumableReceipt through a Parcel.
 */
package com.dranoto.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import apistub.ApiServer;

import com.dranoto.sdk.GameTestBase;
import com.dranoto.sdk.network.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.sdk.PurchaseBridge;

/** The shipped game's store: OneStore with external billing (the web payment page). */
public class OneStoreExBillingTest extends GameTestBase {

    /**
     * Logs in on the server and copies the token and account id into the SDK state, as a finished
     * login would.
     */
    private String login() {
        String token = game.server.login("google", "1234");
        state().setSessionToken(token);
        state().setUserId(ApiServer.accountId("google", "1234"));
        return token;
    }

    public static List<String> logs() {
        return ShadowLog.getLogsForTag("legend").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** The last argument of a recorded callback. */
    static String lastArg(String call) {
        // Starts after the first ", " or, if there is none, after "(", and stops before the final
        // character. "X.f(6, abc)" gives "abc" and "X.f()" gives "".
        return call.substring(call.contains(", ") ? call.indexOf(", ") + 2 : call.indexOf('(') + 1, call.length() - 1);
    }

    private List<JSONObject> sent(String path) {
        // Params of every recorded server call to path, in recorded order.
        return game.server.getCalls().stream().filter(c -> c.path.equals(path)).map(c -> c.params).collect(Collectors.toList());
    }

    @Test
    public void queryPurchaseAndConsumeThroughTheWebPayment() throws Exception {
        startSdk();
        String token = login();
        assertTrue(PurchaseManager.getInstance() instanceof com.dranoto.sdk.billing.onestoreex.OneStorePurchaseManager);
        game.server.addReceipt("google-1234", "gem_100", "order-1");
        run("PurchaseBridge.queryConsumables");
        // The query answers with two calls: the encrypted receipts, then onPurchaseQueryEnd.
        assertEquals("AppActivity.onPurchaseQueryEnd()", calls().get(1));
        JSONObject receipts = new JSONObject(game.server.decrypt(lastArg(calls().get(0))));
        assertEquals("onestore", receipts.getString("market"));
        assertEquals(token, receipts.getString("user_token"));
        assertEquals("order-1", receipts.getJSONArray("receipt").getJSONObject(0).getString("orderId"));

        calls().clear();
        run("PurchaseBridge.purchase2 gem_100 dev-1");
        JSONObject order = sent("/BillingPayload").get(0);
        assertEquals("gem_100", order.getString("productID"));
        // The payload puts the bridge's second argument under "c", with an empty "o".
        assertEquals("{\"o\":\"\",\"c\":\"dev-1\"}", order.get("payload").toString());
        // The screen text ends in "web:<url>]"; the regex keeps only the URL.
        Uri page = Uri.parse(game.screen().replaceAll(".*web:(\\S+)]$", "$1"));
        assertTrue(page.toString().startsWith(Constants.getBillingUrl() + "?"));
        assertEquals("[install, sim, adid, billing_token]", new ArrayList<>(page.getQueryParameterNames()).toString());
        assertTrue(page.getQueryParameter("billing_token").startsWith("bt-"));
        // The driver's iamport line ends the web payment. true with a result JSON reports success
        // and carries the encrypted result; false ends it with code 6 and an empty argument.
        run("iamport true {\"imp_uid\":\"imp_1\"}");
        assertTrue(calls().get(0).startsWith("AppActivity.onPurchase(" + PurchaseBridge.purchaseRequestId + ", {"));
        assertEquals("{\"imp_uid\":\"imp_1\"}", game.server.decrypt(lastArg(calls().get(0))));
        run("PurchaseBridge.purchase2 gem_100 dev-1", "iamport false cancel");
        assertEquals("AppActivity.onPurchase(6, )", calls().get(1));

        calls().clear();
        run("PurchaseBridge.consume2 gem_100 order-1", "PurchaseBridge.queryConsumables");
        // Consume sends product and order as a one-element receipt array. The query after it only
        // reports its end.
        assertEquals("[{\"productId\":\"gem_100\",\"orderId\":\"order-1\"}]", sent("/IamPort/Consume").get(0).get("receipt").toString());
        assertTrue(logs().contains("Consume Success: null"));
        assertEquals(List.of("AppActivity.onPurchaseQueryEnd()"), calls());
    }

    @Test
    public void refusedRequestsAndMissingExtrasEndInTheirErrorCodes() throws Exception {
        game.server.setGameInformation("sdk_log_flag", 32768 | 131072);
        startSdk();
        // before login the requests are refused on the device (1220): network error, 1002
        run("PurchaseBridge.queryConsumables", "PurchaseBridge.purchase2 gem_100 dev-1", "PurchaseBridge.consume2 gem_100 order-1");
        assertTrue(logs().containsAll(List.of("Purchase Query Failed", "Consume Failed: Empty user_token, need login")));
        assertEquals(0, sent("/BillingPayload").size() + sent("/IamPort/QueryConsume").size() + sent("/IamPort/Consume").size());
        login();
        game.server.failNext("/BillingPayload", 1100, "bad order");
        run("PurchaseBridge.purchase2 gem_100 dev-1");
        // A null product fails with 2, "Parameter is null"; settling lets that callback arrive.
        PurchaseBridge.purchase2(null, "dev-1");
        game.settle();
        // Before login a purchase fails on the device as 1002. A server refusal becomes 1001, with
        // code and message joined by a colon.
        assertEquals(List.of("AppActivity.onPurchase(1002, )", "AppActivity.onPurchase(1001, )", "AppActivity.onPurchase(2, )"), calls());
        List<String> errors = new ArrayList<>();
        // Each /SDKLog call holds a JSON string under "log"; its TAG, response and message make
        // one line per error, in the order the errors occurred.
        for (JSONObject log : sent("/SDKLog")) {
            JSONObject l = new JSONObject(log.getString("log"));
            errors.add(l.getString("TAG") + " " + l.getInt("response") + " " + l.getString("message"));
        }
        assertEquals(List.of("onQueryConsumableError 1002 Empty user_token, need login", "onPurchaseError 1002 network error",
                "onPurchaseError 1001 1100:bad order", "onPurchaseError 2 Parameter is null"), errors);
    }

    @Test
    public void consumableReceiptGoesThroughAParcel() throws Exception {
        // Putting gem_100 again replaces its order, so two products remain and gem_100 maps to
        // order-3.
        ConsumableReceipt receipt = new ConsumableReceipt("gem_100", "order-1").put("gem_200", "order-2").put("gem_100", "order-3");
        Parcel parcel = Parcel.obtain();
        receipt.writeToParcel(parcel, 0);
        // The read position must return to 0 before the creator reads back what was written.
        parcel.setDataPosition(0);
        ConsumableReceipt read = ConsumableReceipt.CREATOR.createFromParcel(parcel);
        assertEquals(2, read.size());
        assertEquals("order-3", read.getOrderId("gem_100"));
        assertEquals(receipt.toJSONArray().toString(), read.toJSONArray().toString());
    }
}
