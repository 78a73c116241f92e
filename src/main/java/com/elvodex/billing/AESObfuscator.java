package com.elvodex.billing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscates the purchase checks with AES. The key is set up once, from the package name and the
 * device's cloak key, and every later obfuscator uses it.
 */
public class AESObfuscator {

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * Shared by every instance and guarded by the class lock; isReady reports whether any
     * constructor has set it yet.
     */
    private static SecretKey sKey = null;

    public AESObfuscator(String packageName, String cloakKey) {
        synchronized (AESObfuscator.class) {
            if (sKey == null) {
                try {
                    byte[] digest = MessageDigest.getInstance("SHA-256")
                            .digest((packageName + cloakKey).getBytes(StandardCharsets.UTF_8));
                    // Only the first 16 of the 32 digest bytes are used, which gives a 128-bit AES
                    // key.
                    sKey = new SecretKeySpec(digest, 0, 16, "AES");
                } catch (GeneralSecurityException e) {
                    throw new RuntimeException("AES key could not be set up", e);
                }
            }
        }
    }

    public static synchronized boolean isReady() {
        return sKey != null;
    }

    /**
     * Returns the original encrypted under a fresh IV, as Base64 text.
     */
    public String obfuscate(String original) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV per call means the same input gives a different output each time,
            // and GCM needs an IV that is never reused under one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, sKey, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(original.getBytes(StandardCharsets.UTF_8));
            // The layout is 12 IV bytes, then the ciphertext with its 16-byte tag; a 5-byte input
            // gives 12 + 5 + 16 = 33 bytes, which Base64 turns into 44 characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Could not obfuscate", e);
        }
    }

    /**
     * Returns the original of an obfuscated value; one that this key did not make, or that was
     * altered, fails the GCM tag.
     */
    public String unobfuscate(String obfuscated) throws ValidationException {
        try {
            byte[] in = Base64.decode(obfuscated, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, sKey, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Text that is not Base64, or is too short to hold the 12-byte IV, raises
            // IllegalArgumentException and ends up here just like a failed tag.
            throw new ValidationException("Invalid obfuscated value: " + obfuscated, e);
        }
    }
}
