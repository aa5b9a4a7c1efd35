/*
 * Encrypts saved passwords with AES-256 in CBC mode. The key sits in a key store file in the app's
 * files, and its IV sits Base64-encoded in the default shared preferences. loadKey makes or
 * reloads the pair once and caches it in the fields. decrypt calls loadKey itself. A failed load
 * wipes the file and the IV, so the next call makes a fresh key.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/** Keeps saved passwords encrypted with a key from a key store file in the app's private files. */
public class PasswordUtil {
    /**
     * Serves both as the key store alias and as the kind in the preference key of a profile's
     * saved password, "auth.<profile>".
     */
    private static final String ALIAS = "auth";
    private static final String IV_KEY = "auth_iv";

    public final SharedPreferences prefs;
    public final String transformation = "AES/CBC/PKCS5Padding";
    public KeyStore keyStore;
    public SecretKey secretKey;
    public AlgorithmParameterSpec paramSpec;
    private final File storeFile;
    private final KeyStore.PasswordProtection protection;

    public PasswordUtil(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        storeFile = new File(context.getFilesDir(), "auth.keystore");
        // The package name is the password both for the key store file and for the entry inside
        // it.
        protection = new KeyStore.PasswordProtection(context.getPackageName().toCharArray());
    }

    /**
     * Builds preference keys; kind "auth" and profile "work" give "auth.work".
     */
    public String makeKey(String kind, String profileName) {
        return kind + "." + profileName;
    }

    /** Loads the key, making and storing one the first time. */
    public void loadKey() {
        // The cached key makes every call after the first successful one free.
        if (secretKey != null) {
            return;
        }
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            if (storeFile.exists()) {
                try (InputStream in = new FileInputStream(storeFile)) {
                    store.load(in, protection.getPassword());
                }
            } else {
                // Loading from null gives an empty store for the first run.
                store.load(null, null);
            }
            KeyStore.Entry entry = store.getEntry(ALIAS, protection);
            String iv = prefs.getString(IV_KEY, null);
            // A key without an IV, or an IV without a key, makes both anew, so the stored key and
            // IV always belong together.
            if (entry == null || iv == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                entry = new KeyStore.SecretKeyEntry(generator.generateKey());
                store.setEntry(ALIAS, entry, protection);
                try (OutputStream out = new FileOutputStream(storeFile)) {
                    store.store(out, protection.getPassword());
                }
                // 16 bytes is the AES block size, which CBC needs as its IV length.
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                iv = Base64.encodeToString(bytes, Base64.NO_WRAP);
                prefs.edit().putString(IV_KEY, iv).apply();
            }
            paramSpec = new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP));
            secretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            keyStore = store;
        } catch (Exception e) {
            Log.e("PasswordUtil", "key", e);
            // Also makes any password encrypted with the old key unreadable, since a new key
            // follows on the next call.
            reset(true);
        }
    }

    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        loadKey();
        // The key could not be loaded, so there is nothing to decrypt with.
        if (secretKey == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("PasswordUtil", "de", e);
            // A wrong key or corrupted text gives null, the same as no saved password.
            return null;
        }
    }

    /** Drops the key; with deleteStore also its file, so that a new one is made. */
    public void reset(boolean deleteStore) {
        secretKey = null;
        keyStore = null;
        paramSpec = null;
        if (deleteStore) {
            storeFile.delete();
            prefs.edit().remove(IV_KEY).apply();
        }
    }

    public void forget(String profileName) {
        // Drops both the password under "auth.<profile>" and the user name under
        // "username.<profile>".
        prefs.edit().remove(makeKey(ALIAS, profileName)).remove("username." + profileName).apply();
    }
}
