/*
 * Wraps one private SharedPreferences file. Each caller key is stored under its SHA-1 hex, and
 * each value is stored as Base64 of a random 12-byte IV followed by the AES-GCM ciphertext and
 * tag. The AES key is made by the first construction that finds none and is written to the same
 * file under a fixed plain name, so later instances share it. Reads go getString → decrypt and
 * writes go edit → Editor.putString → encrypt → apply. Booleans travel as "true"/"false" strings.
 */
package com.lanlara.b2c.Security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * App preferences whose keys are stored hashed and whose values are stored AES-GCM encrypted,
 * under a random key made on first use and kept in the app's private storage.
 */
public class SecurePreferences {

    private static final String FILE = "secure_prefs";
    private static final String KEY_NAME = "secure_prefs_key";

    private final SharedPreferences mPrefs;
    private final SecretKeySpec mKey;

    public SecurePreferences(Context context) {
        mPrefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        String stored = mPrefs.getString(KEY_NAME, null);
        byte[] key;
        if (stored == null) {
            // Sixteen random bytes make an AES-128 key.
            key = new byte[16];
            new SecureRandom().nextBytes(key);
            // commit writes the key to disk before the constructor returns. If the key were lost,
            // every stored value would fail to decrypt and read back as its default.
            mPrefs.edit().putString(KEY_NAME, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        } else {
            key = Base64.decode(stored, Base64.NO_WRAP);
        }
        mKey = new SecretKeySpec(key, "AES");
    }

    public String getString(String key, String defValue) {
        // A missing entry and one that fails to decrypt both come back as null here, so both fall
        // back to defValue.
        String value = decrypt(mPrefs.getString(hashKey(key), null));
        return value != null ? value : defValue;
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = getString(key, null);
        // parseBoolean gives false for any stored text other than "true" (case ignored), so only a
        // missing or undecryptable entry yields defValue.
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    public Editor edit() {
        return new Editor(mPrefs.edit());
    }

    public class Editor {
        private final SharedPreferences.Editor mEditor;

        Editor(SharedPreferences.Editor editor) {
            mEditor = editor;
        }

        /** A null value removes the key. */
        public Editor putString(String key, String value) {
            if (value == null) {
                // With the hashed name removed, a later read finds nothing and returns the
                // default.
                mEditor.remove(hashKey(key));
            } else {
                mEditor.putString(hashKey(key), encrypt(value));
            }
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            return putString(key, String.valueOf(value));
        }

        /**
         * Changes reach the file only through apply; this Editor offers no commit.
         */
        public void apply() {
            mEditor.apply();
        }
    }

    /**
     * The same key always hashes to the same 40-character lower-case hex name, which is how reads
     * find what writes stored.
     */
    private static String hashKey(String key) {
        return Sha1Hash.sha1Hash(key);
    }

    private String encrypt(String value) {
        try {
            // Every write gets a fresh 12-byte IV, since GCM must not reuse an IV under one key.
            // It is stored in front of the ciphertext so decrypt can take it back out.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(128, iv));
            // doFinal returns the ciphertext with the 128-bit (16-byte) tag appended. A 5-byte
            // value becomes 21 bytes, and 33 once the IV is prefixed.
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are taken as the IV and the rest as ciphertext plus tag. One
            // changed byte or a different key fails the tag check in doFinal.
            cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
