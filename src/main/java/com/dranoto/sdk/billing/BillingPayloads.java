/*
 * Builds the JSON bodies sent for billing and encrypts them. Each encrypted builder serialises a
 * JSONObject to a string and passes it to encryptToJson. That method encrypts it with
 * encryptWithServerKey, reached through SdkGlobals, and wraps the result as a JSON object holding
 * "key" and "data". buildOrderJson is the only builder that returns plain, unencrypted JSON.
 */
package com.dranoto.sdk.billing;

import com.dranoto.sdk.util.CryptoUtil;
import com.dranoto.sdk.util.SdkGlobals;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BillingPayloads extends SdkGlobals {

    /**
     * Callers pass market, receipt array and user token. These are stored as "market",
     * "receipt" and "user_token" before encryption.
     */
    protected static String buildReceiptPayload(String market, JSONArray receipt, String userToken) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject clientInfo = new JSONObject().put("market", market).put("user_token", userToken).put("receipt", receipt);
        // The receipt array is nested inside the JSON before encryption, so the server gets a
        // single encrypted string rather than separate fields.
        return encryptToJson(clientInfo.toString());
    }

    /**
     * Short keys "o" and "c" hold orderId and channel. No encryption happens here, so this throws
     * only JSONException.
     */
    protected static JSONObject buildOrderJson(String orderId, String channel) throws JSONException {
        return new JSONObject().put("o", orderId)
                .put("c", channel);
    }

    private static CryptoUtil.EncryptedPayload encrypt(String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // This is the single place where the encryption call is made, so every encrypted payload
        // in this class uses the same key handling.
        return encryptWithServerKey(data);
    }

    protected static String buildBillingPayload(String billingToken, String receipt) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Unlike buildReceiptPayload, receipt here is a plain string, stored as a JSON string
        // value rather than an array.
        JSONObject clientInfo = new JSONObject().put("billing_token", billingToken).put("receipt", receipt);
        return encryptToJson(clientInfo.toString());
    }

    private static String encryptToJson(String source) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        CryptoUtil.EncryptedPayload encryptedPayload = encrypt(source);

        // The output always has exactly two fields, wrappedKey under "key" and cipherText under
        // "data", and any encryption or JSON failure propagates to the caller.
        JSONObject out = new JSONObject().put("key", encryptedPayload.wrappedKey).put("data", encryptedPayload.cipherText);
        return out.toString();
    }

    /**
     * Encrypts a caller-built string as is, without adding any field names, then applies the same
     * key/data wrapping.
     */
    protected static String encryptPayload(String source) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        return encryptToJson(source);
    }
}
