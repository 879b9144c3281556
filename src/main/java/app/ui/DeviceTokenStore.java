/*
 * Keeps a device token encrypted in app-private SharedPreferences, using an AES-256 GCM key held
 * in the Android keystore. loadToken reads the Base64 value, decrypts it with the key from
 * getOrCreateKey and returns it only if isValidToken accepts it; any decoding or decryption
 * failure deletes the stored value. loadToken and clearToken synchronize on the shared instance so
 * they do not interleave. deviceName builds a printable label from the build manufacturer and
 * model.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class DeviceTokenStore {

    public static final DeviceTokenStore instance = new DeviceTokenStore();

    /**
     * Digits, a dot, then at least 20 letters, digits, underscores or hyphens; "42." followed by
     * 20 such characters matches, "42." alone does not.
     */
    public static final kotlin.text.Regex tokenPattern = new kotlin.text.Regex("^\\d+\\.[A-Za-z0-9_-]{20,}$");

    /**
     * Reuses the key under the fixed alias and generates one only when that entry is missing or
     * not a secret key; a newly generated key cannot decrypt an older value, which then fails in
     * loadToken and is removed.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

        // The AndroidKeyStore must be loaded, with a null parameter, before entries can be read.
        keyStore.load(null);
        Key entry = keyStore.getKey("aren.device.token.v1", null);

        if (entry instanceof SecretKey)
            return (SecretKey) entry;

        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // GCM with no padding matches the "AES/GCM/NoPadding" cipher used in loadToken, and the
        // key is allowed both to encrypt and to decrypt.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("aren.device.token.v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);

        // setUnlockedDeviceRequired exists from API 28; false lets the key be used while the
        // device is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            builder.setUnlockedDeviceRequired(false);

        KeyGenParameterSpec spec = builder.build();

        Intrinsics.checkNotNullExpressionValue(spec, "build(...)");
        keyGenerator.init(spec);

        SecretKey key = keyGenerator.generateKey();

        Intrinsics.checkNotNullExpressionValue(key, "generateKey(...)");

        return key;
    }

    public final synchronized String loadToken(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        SharedPreferences prefs = context.getSharedPreferences("aren_device", Context.MODE_PRIVATE);
        String encoded = prefs.getString("t", null);

        if (encoded == null)
            return null;

        byte[] raw;
        String validToken;
        try {
            // Stored as a 12-byte GCM IV followed by the ciphertext.
            raw = Base64.decode(encoded, Base64.NO_WRAP);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            // 128-bit tag, IV taken from the first 12 bytes; a value shorter than 12 bytes throws
            // here or in doFinal and lands in the catch.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, raw, 0, 12));

            byte[] plain = cipher.doFinal(raw, 12, raw.length - 12);
            Intrinsics.checkNotNullExpressionValue(plain, "doFinal(...)");
            String token = new String(plain, Charsets.UTF_8);
            // A value that decrypts but fails the format check yields null while staying stored,
            // unlike the catch branch, which deletes it.
            validToken = DeviceTokenStore.isValidToken(token) ? token : null;
        } catch (Exception e) {
            // apply() writes asynchronously; clearToken uses commit(), which writes synchronously.
            prefs.edit().remove("t").apply();
            validToken = null;
        }

        return validToken;
    }

    /** The stored token, or null when there is none (the live service has nothing to stream then). */
    public static String credentials(Context context) {
        return instance.loadToken(context);
    }

    public final synchronized void clearToken(Context context) {
        context.getSharedPreferences("aren_device", Context.MODE_PRIVATE).edit().remove("t").commit();
    }

    public static final String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null)
            manufacturer = "";

        String model = Build.MODEL;
        if (model == null)
            model = "";

        // Null fields become empty strings; with both null the name is a single space that trims
        // to "".
        String name = manufacturer + " " + model;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (int length = name.length(); i < length; i++) {
            char ch = name.charAt(i);
            // Keeps only printable ASCII 32 to 126, so tabs, newlines and non-ASCII letters are
            // dropped rather than replaced.
            if (' ' <= ch && ch < 127) {
                sb.append(ch);
            }
        }
        name = kotlin.text.StringsKt.trim((CharSequence) sb.toString()).toString();
        Pattern whitespace = Pattern.compile("\\s+");
        Intrinsics.checkNotNullExpressionValue(whitespace, "compile(...)");

        // Runs of spaces collapse to one, so manufacturer "Foo" and model "X  1" give "Foo X 1";
        // the result is then cut to 80 characters.
        name = whitespace.matcher(name).replaceAll(" ");
        Intrinsics.checkNotNullExpressionValue(name, "replaceAll(...)");

        return kotlin.text.StringsKt.take(name, 80);
    }

    public static final boolean isValidToken(String token) {
        boolean matches;


        // Length is checked before the regex, so anything over 512 characters is rejected without
        // matching.
        if (token.length() <= 512) {
            kotlin.text.Regex regex = tokenPattern;
            regex.getClass();
            java.util.regex.Matcher matcher = regex.toPattern().matcher(token);

            matches = matcher.matches();


            if (matches)
                return true;
        }


        return false;
    }
}
