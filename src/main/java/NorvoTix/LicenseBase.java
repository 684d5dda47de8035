/*
 * Static helpers for licence blocks held as NUL-terminated byte arrays: they normalise typed text,
 * mask product keys, compute and compare six-character HMAC-SHA256 keys, read the version, build
 * and end-date fields, and AES-encrypt a block into hex. encodeBytes stops at the first zero byte,
 * and decodeBytes and maskBytes only touch the bytes before it, so every caller appends "\0"
 * before passing text in. A cached node id, derived from the host name and OS properties, lets a
 * key be bound to one machine. Checks return small integer codes with 0 meaning success, and
 * callers turn these into letters by adding 65.
 */
package NorvoTix;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Licence rules behind LicenseManager.
 *
 * A licence block is the decoded serial number, NUL terminated:
 * [0..3] serial prefix, [4] version code, [5] status, [6..7] activated build digits,
 * [8..11] last build covered, [12..19] end date yyyyMMdd (trial statuses), rest free.
 * Its key is six characters: a keyed hash of the block (and the node id, when bound).
 */
public class LicenseBase {
	/**
	 * keyChars maps each hash byte onto these 36 characters by modulo, so byte 0xFF (255) gives
	 * 255 % 36 = 3, which is '3'.
	 */
	private static final String KEY_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final int KEY_LENGTH = 6;
	/**
	 * A random UUID with its dashes removed and upper cased: 32 hex characters, fixed for as long
	 * as the class stays loaded.
	 */
	private static final String SESSION_ID = UUID.randomUUID().toString().replace("-", "").toUpperCase();
	/**
	 * Filled once by getNodeId under the class lock and reused afterwards.
	 */
	private static String nodeId;

	/**
	 * Canonical form of typed key text, in place up to the NUL terminator: upper case, without
	 * separators (spaces, tabs, dashes). Decoding a decoded value changes nothing.
	 */
	public static void decodeBytes(byte[] buf, int start) {
		// out trails i, so each skipped separator opens a gap that later characters close;
		// "ab-12\0" becomes "AB12\0\0". The loop stops at the first NUL or at the end of the
		// buffer.
		int out = start;
		int i = start;
		for (; i < buf.length && buf[i] != 0; i++) {
			byte c = buf[i];
			if (c == ' ' || c == '\t' || c == '-') {
				continue;
			}
			buf[out++] = (c >= 'a' && c <= 'z') ? (byte)(c - 32) : c;
		}
		// Zeroes the bytes freed by removed separators so the text ends at its new length; bytes
		// after the original terminator are left alone.
		while (out < i) {
			buf[out++] = 0;
		}
	}

	/**
	 * Masks a product key with two characters of the product code, up to the NUL terminator.
	 * Printable characters stay printable, so the result is never NUL.
	 */
	public static void maskBytes(byte[] key, byte a, byte b) {
		for (int i = 0; i < key.length && key[i] != 0; i++) {
			// Even positions shift by a and odd ones by b; e.g. 'A' (65) with shift 66 gives 33 +
			// ((32 + 66) % 94) = 33 + 4 = 37, which is '%'.
			int shift = (i % 2 == 0) ? a : b;
			// Space, control characters and bytes above 126 (negative in Java) keep their value.
			if (key[i] >= 33 && key[i] <= 126) {
				key[i] = (byte)(33 + ((key[i] - 33 + shift) % 94));
			}
		}
	}

	public static byte[] toKeyBytes(String text) {
		// ISO-8859-1 turns each character 0..255 into exactly one byte, so lengths match the
		// string; higher characters become '?'.
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Text of len bytes from start, ending early at a NUL.
	 */
	public static String encodeBytes(byte[] buf, int start, int len) {
		int end = start;
		// The end is bounded three ways: buffer size, start + len and the first NUL; "AB\0CD" read
		// from 0 with len 5 gives "AB".
		while (end < buf.length && end < start + len && buf[end] != 0) {
			end++;
		}
		return new String(buf, start, end - start, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Encrypts the first 64 bytes of in (space padded) with AES under key16; out receives the
	 * 128 hex characters of the result and a NUL.
	 */
	public static void encryptBlock(byte[] out, byte[] in, byte[] key16) {
		// Four AES blocks; NoPadding needs a multiple of 16 bytes, so the text is cut or
		// space-padded to exactly 64.
		byte[] plain = new byte[64];
		String text = encodeBytes(in, 0, in.length);
		for (int i = 0; i < plain.length; i++) {
			// The cast keeps only the low byte of each character, and anything past 64 characters
			// is dropped.
			plain[i] = (i < text.length()) ? (byte)text.charAt(i) : (byte)' ';
		}
		try {
			// ECB encrypts each 16-byte block on its own, so the same text and key always give the
			// same hex.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			// Only key16[0..15] is used (AES-128); a shorter array makes init throw, which ends up
			// in the RuntimeException below.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key16, 0, 16, "AES"));
			byte[] crypt = cipher.doFinal(plain);
			for (int i = 0; i < crypt.length; i++) {
				// Two upper-case hex digits per byte, high nibble first: 0x3A becomes "3A". out
				// therefore needs at least 129 bytes.
				out[2 * i] = (byte)Character.toUpperCase(Character.forDigit((crypt[i] >> 4) & 0xF, 16));
				out[2 * i + 1] = (byte)Character.toUpperCase(Character.forDigit(crypt[i] & 0xF, 16));
			}
			// The NUL at index 128 lets encodeBytes(out, 0, 128) read the hex back as text.
			out[128] = 0;
		} catch (Exception e) {
			throw new RuntimeException("Encryption failed: " + e.getMessage());
		}
	}

	/**
	 * 0 when key is the block's key under validationKey (bound to nodeId when one is given),
	 * 1 otherwise.
	 */
	public static int checkLicenseBlock(byte[] licBlock, byte[] nodeId, byte[] key, byte[] validationKey) {
		// All inputs are trimmed, and the trailing NUL is already cut off by encodeBytes.
		String block = encodeBytes(licBlock, 0, licBlock.length).trim();
		String given = encodeBytes(key, 0, key.length).trim();
		// Both a null node and an empty array give "", so the hash is computed over the block
		// alone, which is the unbound form.
		String node = (nodeId == null) ? "" : encodeBytes(nodeId, 0, nodeId.length).trim();
		byte[] secret = toKeyBytes(encodeBytes(validationKey, 0, validationKey.length));
		// Rejected before hashing: an empty block, a key that is not exactly six characters, or an
		// empty secret.
		if (block.length() == 0 || given.length() != KEY_LENGTH || secret.length == 0) {
			return 1;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			// The HMAC message is the block text, or "block@node" when a node id is given, so a
			// bound key fails on any other machine.
			byte[] hash = mac.doFinal(toKeyBytes(node.length() > 0 ? block + "@" + node : block));
			// The first six hash bytes become key characters and are compared with
			// MessageDigest.isEqual; any exception also yields 1.
			return MessageDigest.isEqual(toKeyBytes(keyChars(hash, KEY_LENGTH)), toKeyBytes(given)) ? 0 : 1;
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * 0 when the block's version code is the product's, else 13.
	 */
	public static int checkVersionCode(byte[] licBlock, char version) {
		// Index 4 must hold the product's version character; a block of four bytes or fewer always
		// gets 13.
		return (licBlock.length > 4 && licBlock[4] == version) ? 0 : 13;
	}

	/**
	 * 14 when the block covers only builds older than buildNumber, else 0.
	 */
	public static int checkBuildDate(byte[] licBlock, int buildNumber) {
		// A block covering up to 1234 fails with 14 at build 1250 and passes at 1234; a block
		// without a number reads as 0, so any positive build fails.
		return (extractBuildNumber(licBlock) < buildNumber) ? 14 : 0;
	}

	/**
	 * The last build the block covers, or 0 when it holds none.
	 */
	public static int extractBuildNumber(byte[] licBlock) {
		// Characters 8..11 of the text before the first NUL; text shorter than 12 characters or
		// non-numeric digits gives 0.
		String digits = encodeBytes(licBlock, 0, licBlock.length);
		if (digits.length() < 12) {
			return 0;
		}
		try {
			return Integer.parseInt(digits.substring(8, 12));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isValidStatus(byte status) {
		// The byte is widened to an int before the lookup, so NUL and any non-ASCII byte are never
		// valid.
		return "ABRTXZ".indexOf(status) > -1;
	}

	/**
	 * Activated online: bound to a node and to the build in [6..7].
	 */
	public static boolean isActivatedStatus(byte status) {
		return status == 'A';
	}

	/**
	 * Stored under "*" instead of a node id.
	 */
	public static boolean isUnboundStatus(byte status) {
		return status == 'B' || status == 'Z';
	}

	/**
	 * Licences with an end date: trials, and the expiring 'X' (bound) and 'Z' (unbound).
	 */
	public static boolean isTrialStatus(byte status) {
		return status == 'T' || status == 'X' || status == 'Z';
	}

	public static boolean isRuntimeKeyStatus(byte status) {
		return status == 'R';
	}

	/**
	 * Whole days from today to the block's end date; -1 when it holds none.
	 */
	public static long getDaysLeft(byte[] licBlock) {
		// Characters 12..19 are parsed as yyyyMMdd. A missing or malformed date gives -1, which is
		// the same value an end date one day past gives; an end date ten days ahead gives 10 and
		// today gives 0.
		String text = encodeBytes(licBlock, 0, licBlock.length);
		try {
			LocalDate end = LocalDate.parse(text.substring(12, 20), DateTimeFormatter.BASIC_ISO_DATE);
			return ChronoUnit.DAYS.between(LocalDate.now(), end);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Final status of a block that passed its checks: 9 for an expired trial, else 0.
	 */
	public static int formatLicenseValue(byte[] licBlock) {
		// Callers pass a block longer than five bytes. 9 becomes the letter 'J' once 65 is added.
		if (isTrialStatus(licBlock[5]) && getDaysLeft(licBlock) < 0) {
			return 9;
		}
		return 0;
	}

	/**
	 * This machine's id: eight characters, the same on every run.
	 */
	public static synchronized String getNodeId() {
		// Computed once per class load; synchronized so concurrent first calls do not race on the
		// cache.
		if (nodeId != null) {
			return nodeId;
		}
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// When the host name lookup fails, the HOSTNAME environment variable is used, and an
			// unset variable yields the text "null".
			host = String.valueOf(System.getenv("HOSTNAME"));
		}
		try {
			// SHA-256 of "host|os.name|os.arch" with its first eight bytes mapped onto KEY_CHARS,
			// so the id stays the same while those three values stay the same.
			nodeId = keyChars(MessageDigest.getInstance("SHA-256").digest(toKeyBytes(host + "|"
					+ System.getProperty("os.name") + "|" + System.getProperty("os.arch"))), 8);
			return nodeId;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * count must not exceed hash.length; both callers pass at most 8 for a 32-byte digest.
	 */
	private static String keyChars(byte[] hash, int count) {
		StringBuilder chars = new StringBuilder();
		for (int i = 0; i < count; i++) {
			chars.append(KEY_CHARS.charAt((hash[i] & 0xFF) % KEY_CHARS.length()));
		}
		return chars.toString();
	}

	/**
	 * One id for this installer run.
	 */
	public static String getSessionId() {
		return SESSION_ID;
	}
}
