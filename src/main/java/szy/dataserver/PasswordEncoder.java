/*
 * Hashes a password to a 64-character lowercase hex SHA-256 digest.
 */
package szy.dataserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PasswordEncoder {
	// one-way: hex SHA-256 of the password's UTF-8 bytes
	public static String encode(String password) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			// %064x restores the leading zeros that BigInteger drops; a digest starting with byte
			// 00 would otherwise give 62 characters.
			return String.format("%064x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
