/*
 * Names a file after its text by hashing the UTF-8 bytes with MD5 and printing the 128-bit digest
 * as 32 lower-case hex digits.
 */
package com.evdevo.elfspeak.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileNameUtil {
    /**
     * The MD5 of the text in hex, so one text always names one file.
     */
    public static String generateName(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive and %032x pads with zeros, so a digest that
            // starts with zero bytes still gives 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }
}
