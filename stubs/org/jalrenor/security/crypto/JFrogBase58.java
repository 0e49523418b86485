// Stand-in for the maker's security library, which no public registry serves: a small working
// replacement written from its callers in this project.
package org.jalrenor.security.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base58 text in the Bitcoin alphabet, and the SHA-256 digest it is used with.
 */
public final class JFrogBase58 {

    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger BASE = BigInteger.valueOf(58);

    private JFrogBase58() {
    }

    /**
     * Each leading zero byte becomes a leading '1'.
     */
    public static String encode(byte[] input) {
        StringBuilder result = new StringBuilder();
        BigInteger number = new BigInteger(1, input);
        while (number.signum() > 0) {
            BigInteger[] quotientAndRemainder = number.divideAndRemainder(BASE);
            result.append(ALPHABET.charAt(quotientAndRemainder[1].intValue()));
            number = quotientAndRemainder[0];
        }
        for (int i = 0; i < input.length && input[i] == 0; i++) {
            result.append(ALPHABET.charAt(0));
        }
        return result.reverse().toString();
    }

    public static MessageDigest getSha256MessageDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
