// Stand-in for the Dornelix platform library (com.dornelix.general.core), which is not available.
package com.dornelix.general.core.iapi.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings under a security context. The encoded bytes are the algorithm, a random salt and the
 * cipher text; key and initial vector come from the context over a digest of its name and the salt.
 */
public final class SecurityUtils {

    private static final int SALT_LENGTH = 16;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecurityUtils() {
    }

    public static byte[] encodeString(String value, ISecurityContext context, SecurityAlgorithm algorithm)
            throws GeneralSecurityException {
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, context, algorithm, salt)
                .doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] encoded = new byte[1 + SALT_LENGTH + cipherText.length];
        encoded[0] = (byte) algorithm.ordinal();
        System.arraycopy(salt, 0, encoded, 1, SALT_LENGTH);
        System.arraycopy(cipherText, 0, encoded, 1 + SALT_LENGTH, cipherText.length);
        return encoded;
    }

    public static String decode(byte[] encoded, ISecurityContext context) throws GeneralSecurityException {
        if (encoded.length <= 1 + SALT_LENGTH || encoded[0] < 0 || encoded[0] >= SecurityAlgorithm.values().length) {
            throw new GeneralSecurityException("Not an encoded value");
        }
        byte[] salt = Arrays.copyOfRange(encoded, 1, 1 + SALT_LENGTH);
        byte[] plain = cipher(Cipher.DECRYPT_MODE, context, SecurityAlgorithm.values()[encoded[0]], salt)
                .doFinal(encoded, 1 + SALT_LENGTH, encoded.length - 1 - SALT_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, ISecurityContext context, SecurityAlgorithm algorithm, byte[] salt)
            throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(context.getName().getBytes(StandardCharsets.UTF_8));
        byte[] input = digest.digest(salt);
        Cipher cipher = Cipher.getInstance(algorithm.transformation);
        cipher.init(mode, new SecretKeySpec(context.generateKey(input, algorithm.keyLength), algorithm.keyAlgorithm),
                new GCMParameterSpec(TAG_BITS, context.generateInitialVector(input, algorithm.ivLength)));
        return cipher;
    }
}
