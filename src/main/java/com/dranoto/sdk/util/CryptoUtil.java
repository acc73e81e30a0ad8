/*
 * Builds a hybrid-encrypted payload for the server. The clear text is encrypted with AES-CBC under
 * a fresh random key and IV. That key and IV are then packed into JSON and encrypted with the
 * server's RSA public key. The receiver must RSA-decrypt wrappedKey first to recover the key and
 * IV that open cipherText. The helpers share no state besides the hex alphabet.
 */
package com.dranoto.sdk.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class CryptoUtil {

    // 해실값을 표시할 문자열
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    static EncryptedPayload encrypt(String clearText, String serverPublicKey)
            throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        // ecodeData는 평문 내용을 AES 방식으로 암호화한다.
        // 랜덤으로 생성된 iv(추가 암호화를 위한 키값) 값을 이용한다.
        String iv = generateIv();
        String randomKey = generateRandomKey();

        // Both strings are used as their raw UTF-8 bytes. The 32 hex characters of the key give a
        // 32-byte AES-256 key, and the 16 IV characters give the 16-byte IV that AES's block size
        // needs.
        byte[] encodeData = encryptAes(randomKey, iv, clearText.getBytes("utf-8"));
        // In the JSON the IV is sent as the hex of its character bytes, so an IV starting "3f2a"
        // is sent as "33663261". The key is sent as its own hex text, and only iv needs un-hexing
        // on the receiving side.
        JSONObject json = new JSONObject();
        // iv는 hex로 변환, key는 그대로 텍스트로 사용힌다.
        json.put("iv", toHex(iv.getBytes())).put("key", randomKey);

        // keyData는 키값을 RSA 방식으로 암호화한다.
        byte[] keyData = encryptRsa(json.toString().getBytes(), serverPublicKey);

        // 각 값들을 Base64 인코딩
        EncryptedPayload payload = new EncryptedPayload();
        // NO_WRAP keeps both Base64 strings on one line with no trailing newline.
        payload.cipherText = Base64.encodeToString(encodeData, Base64.NO_WRAP);
        payload.wrappedKey = Base64.encodeToString(keyData, Base64.NO_WRAP);
        return payload;
    }

    /**
     * Takes a random UUID string (36 characters with hyphens) and hashes its first 32 characters
     * with MD5. It renders the 16-byte digest as 32 lowercase hex characters.
     */
    private static String generateRandomKey() throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        String uuid = UUID.randomUUID().toString();

        md5.update(uuid.substring(0, 32).getBytes());

        byte[] digest = md5.digest();

        StringBuilder key = new StringBuilder();
        for (byte aDigest : digest) {
            // The 0xFF mask turns negative bytes into 0..255, so -1 becomes "ff". toHexString
            // drops leading zeros, so the empty loop pads, turning 0x0A from "a" into "0a".
            String token = Integer.toHexString(0xFF & aDigest);
            for (; token.length() < 2; token = "0" + token) {
            }
            key.append(token);
        }
        return key.toString();
    }

    /**
     * Uses the uppercase table with the high nibble first, so 0x3F becomes "3F" and the output is
     * twice the input length.
     */
    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            chars[(j * 2)] = hexDigits[(v >>> 4)];
            chars[(j * 2 + 1)] = hexDigits[(v & 0xF)];
        }
        return new String(chars);
    }

    // AES 암호화 문자열값을 받아서 암호화를 수행한 데이타를 반환해준다.
    private static byte[] encryptAes(String key, String iv, byte[] origData) {
        try {
            return encryptAesRaw(key.getBytes("utf-8"), iv.getBytes("utf-8"), origData);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    // RSA 암호화를 수행하여 암호화된 데이타를 반환한다.
    private static byte[] encryptRsa(byte[] data, String srvPublicKey) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // The PEM markers are removed only when they sit exactly at the start or the end. The
        // remaining body must be Base64 of a DER SubjectPublicKeyInfo, which is the form
        // X509EncodedKeySpec parses.
        if (srvPublicKey.startsWith("-----BEGIN PUBLIC KEY-----")) {
            srvPublicKey = srvPublicKey
                    .replace("-----BEGIN PUBLIC KEY-----", "");
        }

        if (srvPublicKey.endsWith("-----END PUBLIC KEY-----")) {
            srvPublicKey = srvPublicKey.replace("-----END PUBLIC KEY-----",
                    "");
        }

        Logger.logDebugDev("CryptUtil", "encryptRSA: " + srvPublicKey);
        X509EncodedKeySpec pubKeyspec = new X509EncodedKeySpec(
                Base64.decode(srvPublicKey, Base64.NO_WRAP));
        KeyFactory pubkeyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = pubkeyFactory.generatePublic(pubKeyspec);

        // RSA with OAEP and SHA-1 accepts at most the modulus size in bytes minus 42. A 2048-bit
        // key allows 214 bytes, and the JSON here is about 82 bytes (two 32-character values plus
        // the keys and punctuation).
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        return cipher.doFinal(data);
    }

    /**
     * Any failure is printed and turns into null. PKCS5 padding always adds 1 to 16 bytes, so 20
     * input bytes give 32 output bytes and 16 input bytes also give 32.
     */
    private static byte[] encryptAesRaw(byte[] key, byte[] iv, byte[] origData) {
        Cipher c;
        try {
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec k = new SecretKeySpec(key, "AES");
            c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
            return c.doFinal(origData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // GUID를 이용하여 IV 값을 만들어낸다.
    private static String generateIv() {
        // The first 16 characters of a UUID string span the first group, a hyphen, the second
        // group, another hyphen and two more hex digits, for example "1b4e28ba-2fa1-11".
        return UUID.randomUUID().toString().substring(0, 16);
    }

    /**
     * The private constructor means only CryptoUtil creates instances, and it sets both fields to
     * NO_WRAP Base64 text.
     */
    public static final class EncryptedPayload {
        public String cipherText;
        public String wrappedKey;

        private EncryptedPayload() {
        }
    }
}
