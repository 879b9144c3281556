package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;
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

    public static final kotlin.text.Regex tokenPattern = new kotlin.text.Regex("^\\d+\\.[A-Za-z0-9_-]{20,}$");

    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");

        ks.load(null);
        Key entry = ks.getKey("aren.device.token.v1", null);

        if (entry instanceof SecretKey)
            return (SecretKey) entry;

        KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("aren.device.token.v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);

        if (Build.VERSION.SDK_INT >= 28)
            builder.setUnlockedDeviceRequired(false);

        KeyGenParameterSpec spec = builder.build();

        Intrinsics.checkNotNullExpressionValue(spec, "build(...)");
        kg.init(spec);

        SecretKey key = (SecretKey) kg.generateKey();

        Intrinsics.checkNotNullExpressionValue(key, "generateKey(...)");

        return key;
    }

    public final synchronized String loadToken(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        SharedPreferences prefs = context.getSharedPreferences("aren_device", 0);
        String enc = prefs.getString("t", null);

        if (enc == null)
            return null;

        byte[] raw;
        String token2;
        try {
            // Stored as a 12-byte GCM IV followed by the ciphertext.
            raw = Base64.decode(enc, 2);

            Cipher cipherDecypher = Cipher.getInstance("AES/GCM/NoPadding");

            cipherDecypher.init(2, getOrCreateKey(), new GCMParameterSpec(128, raw, 0, 12));

            byte[] plain = cipherDecypher.doFinal(raw, 12, raw.length - 12);
            Intrinsics.checkNotNullExpressionValue(plain, "doFinal(...)");
            Charset charset = Charsets.UTF_8;
            String token = new String(plain, charset);
            token2 = DeviceTokenStore.isValidToken(token) ? token : null;
        } catch (Exception e) {
            prefs.edit().remove("t").apply();
            token2 = null;
        }

        return token2;
    }

    /** The stored token, or null when there is none (the live service has nothing to stream then). */
    public static String credentials(Context context) {
        return instance.loadToken(context);
    }

    public final synchronized void clearToken(Context context) {
        context.getSharedPreferences("aren_device", 0).edit().remove("t").commit();
    }

    public static final String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null)
            manufacturer = "";

        String model = Build.MODEL;
        if (model == null)
            model = "";

        String name = manufacturer + " " + model;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (int length = name.length(); i < length; i++) {
            char ch = name.charAt(i);
            if (' ' <= ch && ch < 127) {
                sb.append(ch);
            }
        }
        name = kotlin.text.StringsKt.trim((CharSequence) sb.toString()).toString();
        Pattern compile = Pattern.compile("\\s+");
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");

        name = compile.matcher(name).replaceAll(" ");
        Intrinsics.checkNotNullExpressionValue(name, "replaceAll(...)");

        return kotlin.text.StringsKt.take(name, 80);
    }

    public static final boolean isValidToken(String s) {
        boolean matches;


        if (s.length() <= 512) {
            kotlin.text.Regex regex = tokenPattern;
            regex.getClass();
            java.util.regex.Matcher matcher = regex.toPattern().matcher(s);

            matches = matcher.matches();


            if (matches)
                return true;
        }


        return false;
    }
}
