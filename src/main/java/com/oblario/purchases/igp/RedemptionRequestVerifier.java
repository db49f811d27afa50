/*
 * Checks a redemption reply from the purchase service in two ways. The nonce test compares the
 * JSON's Nonce field with the value given at construction. The signature test verifies an RSA
 * SHA-1 signature over the JSON text, using the game's configured public key. Both tests return
 * false on a parse or crypto failure instead of throwing a checked exception.
 */
package com.oblario.purchases.igp;

import android.util.Base64;
import android.util.Log;

import com.oblario.purchases.GameSettings;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RedemptionRequestVerifier {

    private static final String TAG = "RedemptionRequestVerifier";
    private int _nonce;

    public RedemptionRequestVerifier(int nonce) {
        _nonce = nonce;
    }

    public int getNonce() {
        return _nonce;
    }

    /**
     * Returns false when the text is not a JSON object, when Nonce is missing or not an integer,
     * or when it differs. For example, with 42 given at construction, {"Nonce":42} passes and
     * {"Nonce":43} fails.
     */
    public boolean verifyNonce(String json) {
        boolean validNonce = false;
        JSONObject jsonObject = safeParseJson(json);
        if (jsonObject != null) {
            try {
                int jsonNonce = jsonObject.getInt("Nonce");
                if (jsonNonce == _nonce) {
                    validNonce = true;
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse JSON: " + json);
            }
        }
        return validNonce;
    }

    /**
     * A null signature fails at once. The public key is decoded from Base64 X.509 form on each
     * call, and the signature is checked against the JSON's ASCII bytes.
     */
    public boolean verifySignature(String json, String base64Signature) {
        boolean validSignature = false;
        if (base64Signature != null) {
            try {
                byte[] decodedKey = Base64.decode(GameSettings.PUBLIC_SIGNATURE_KEY, Base64.DEFAULT);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initVerify(publicKey);
                sig.update(json.getBytes("ASCII"));
                byte[] decodedSignature = Base64.decode(base64Signature, Base64.DEFAULT);
                validSignature = sig.verify(decodedSignature);
            } catch (InvalidKeyException e) {
                Log.e(TAG, "Invalid key: " + e);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "No such algorithm");
            } catch (InvalidKeySpecException e) {
                Log.e(TAG, "Invalid key spec: " + e);
            } catch (SignatureException e) {
                Log.e(TAG, "Signature failure: " + e);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unsupported encoding: " + e);
            }
        }
        return validSignature;
    }

    /**
     * Returns null unless the first value in the text is a JSON object, so arrays and bare values
     * are rejected.
     */
    private static JSONObject safeParseJson(String json) {
        JSONObject jsonObject = null;
        try {
            JSONTokener tokener = new JSONTokener(json);
            Object parsedValue = tokener.nextValue();
            if (parsedValue instanceof JSONObject) {
                jsonObject = (JSONObject) parsedValue;
            } else {
                Log.e(TAG, "Failed to parse JSON: " + json);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSON: " + json);
        }
        return jsonObject;
    }

}
