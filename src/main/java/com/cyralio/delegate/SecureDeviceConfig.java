/*
 * Persists a device binding (base URL, device id, credential) and an optional session (id, token,
 * two integer epochs) in a private SharedPreferences file. The credential and session token are
 * AES-GCM encrypted with a key kept in Android Keystore under a fixed alias, created on first use.
 * Each secret is stored as a Base64 IV and ciphertext under name_iv and name_ct. Saving a binding
 * wipes any stored session. All public methods synchronize on the instance, and both loaders
 * return null when any piece is missing.
 */
package com.cyralio.delegate;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores the delegate binding with confidentiality and integrity provided by Android Keystore. */
public final class SecureDeviceConfig {
    private static final String PREF = "delegate_device_config";
    /**
     * Changing this alias makes stored ciphertexts unreadable, because a fresh key would be
     * generated under the new alias.
     */
    private static final String KEY_ALIAS = "lp_scr_delegate_device_v1";
    private final SharedPreferences prefs;

    public SecureDeviceConfig(Context context) {
        prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Rejects a non-HTTPS URL, a blank device id or a credential shorter than 20 characters with
     * IllegalArgumentException, before anything is written.
     */
    public synchronized void save(String baseUrl, String deviceId, String credential) throws Exception {
        if (baseUrl == null || !baseUrl.startsWith("https://")) {
            throw new IllegalArgumentException("HTTPS_REQUIRED");
        }
        if (deviceId == null || deviceId.trim().isEmpty()) {
            throw new IllegalArgumentException("DEVICE_ID_REQUIRED");
        }
        if (credential == null || credential.length() < 20) {
            throw new IllegalArgumentException("DEVICE_CREDENTIAL_REQUIRED");
        }
        prefs.edit()
            .putString("base_url", baseUrl.replaceAll("/+$", ""))
            .putString("device_id", deviceId.trim())
            .apply();
        putEncrypted("cred", credential);
        // Runs after the new credential is stored, so a session from the earlier binding never
        // survives a save.
        clearSession();
    }

    public synchronized Config load() throws Exception {
        String baseUrl = prefs.getString("base_url", null);
        String deviceId = prefs.getString("device_id", null);
        // Decryption failures, such as a tag mismatch after the key changed, propagate as
        // exceptions rather than returning null.
        String credential = getEncrypted("cred");
        if (baseUrl == null || deviceId == null || credential == null) return null;
        return new Config(baseUrl, deviceId, credential);
    }

    /**
     * Invalid input, including a token under 20 characters, is ignored silently rather than
     * throwing.
     */
    public synchronized void saveSession(String sessionId, String token, int epoch, int privacyEpoch) throws Exception {
        if (sessionId == null || token == null || token.length() < 20) return;
        prefs.edit()
            .putString("session_id", sessionId)
            .putInt("session_epoch", epoch)
            .putInt("session_privacy_epoch", privacyEpoch)
            .apply();
        putEncrypted("session_token", token);
    }

    public synchronized SessionConfig loadSession() throws Exception {
        String id = prefs.getString("session_id", null);
        String token = getEncrypted("session_token");
        if (id == null || token == null) return null;
        // Epochs default to 0 when they were never written.
        return new SessionConfig(id, token,
            prefs.getInt("session_epoch", 0),
            prefs.getInt("session_privacy_epoch", 0));
    }

    /**
     * Removes every stored field, including both ciphertexts. The Keystore key itself is left in
     * place.
     */
    public synchronized void clear() {
        prefs.edit().clear().apply();
    }

    /**
     * Removes the token's IV and ciphertext entries directly, and uses commit so the removal is
     * written before the method returns.
     */
    public synchronized void clearSession() {
        prefs.edit()
            .remove("session_id")
            .remove("session_epoch")
            .remove("session_privacy_epoch")
            .remove("session_token_iv")
            .remove("session_token_ct")
            .commit();
    }

    private void putEncrypted(String name, String value) throws Exception {
        SecretKey key = getOrCreateKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed; the Keystore generates a fresh random IV for each encryption, which is
        // read back through getIV.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        prefs.edit()
            .putString(name + "_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .putString(name + "_ct", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .commit();
    }

    private String getEncrypted(String name) throws Exception {
        String iv = prefs.getString(name + "_iv", null);
        String ciphertext = prefs.getString(name + "_ct", null);
        if (iv == null || ciphertext == null) return null;
        SecretKey key = getOrCreateKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the tag that encryption appended, or doFinal fails
        // authentication.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with null parameters, before aliases can be queried.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry)keyStore.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    /**
     * Immutable snapshot returned by load, holding the credential in plaintext.
     */
    public static final class Config {
        public final String baseUrl;
        public final String deviceId;
        public final String credential;

        Config(String baseUrl, String deviceId, String credential) {
            this.baseUrl = baseUrl;
            this.deviceId = deviceId;
            this.credential = credential;
        }
    }

    /**
     * Immutable snapshot returned by loadSession, holding the token in plaintext.
     */
    public static final class SessionConfig {
        public final String sessionId;
        public final String token;
        public final int epoch;
        public final int privacyEpoch;

        SessionConfig(String sessionId, String token, int epoch, int privacyEpoch) {
            this.sessionId = sessionId;
            this.token = token;
            this.epoch = epoch;
            this.privacyEpoch = privacyEpoch;
        }
    }
}
