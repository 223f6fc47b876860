package com.ptc.windchill.keystore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import wt.util.WTException;

public final class WTKeyStoreUtil {

    private static final String KEYSTORE_DIR = "keystore";
    private static final String KEYSTORE_FILE = "site.p12";
    private static final String PASSWORD_FILE = "site.pass";
    private static final String KEY_ALIAS = "site";
    private static final String KEYSTORE_TYPE = "PKCS12";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private WTKeyStoreUtil() {
    }

    public static String decryptProperty(String name, String value, String wtHome) throws WTException {
        try {
            ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(value.trim()));
            byte[] iv = new byte[IV_LENGTH];
            data.get(iv);
            byte[] cipherText = new byte[data.remaining()];
            data.get(cipherText);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, siteKey(wtHome), new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | IOException | IllegalArgumentException | BufferUnderflowException e) {
            throw new WTException(e);
        }
    }

    private static SecretKey siteKey(String wtHome) throws GeneralSecurityException, IOException {
        File dir = new File(wtHome, KEYSTORE_DIR);
        char[] password = readPassword(new File(dir, PASSWORD_FILE));
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        try (InputStream in = new FileInputStream(new File(dir, KEYSTORE_FILE))) {
            keyStore.load(in, password);
        }
        KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, new KeyStore.PasswordProtection(password));
        if (entry == null) {
            throw new GeneralSecurityException(KEY_ALIAS);
        }
        return entry.getSecretKey();
    }

    private static char[] readPassword(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            return line == null ? new char[0] : line.trim().toCharArray();
        }
    }
}
