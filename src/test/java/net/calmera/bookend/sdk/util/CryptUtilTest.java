/*
 * Checks CryptUtil's and ARCFour's RC4 against a fixed vector, and
 * CryptUtil.decryptStreamByAES_CTR against the JDK's AES/CTR for 16, 24 and 32-byte keys. The CTR
 * data is read from an offset inside a block and arrives in two parts. DeflateUtil.inflate is
 * tested on whole and truncated zlib data. Inputs are built with JDK classes where possible, so
 * the expected bytes come from outside the code under test.
 */
package net.calmera.bookend.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.calmera.cipher.ARCFour;

import org.junit.Test;

/** The ciphers and compression that stored content and server replies rest on. */
public class CryptUtilTest {

	private static final byte[] KEY = "Key".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] PLAIN = "Plaintext".getBytes(StandardCharsets.US_ASCII);
	/** The published RC4 test vector for key "Key" and "Plaintext". */
	private static final byte[] RC4_CIPHER = {(byte) 0xbb, (byte) 0xf3, 0x16, (byte) 0xe8, (byte) 0xd9, 0x40, (byte) 0xaf, 0x0a, (byte) 0xd3};

	@Test
	public void bothRc4ImplementationsGiveTheStandardKeystream() throws Exception {
		// RC4 encryption and decryption are the same XOR with the keystream, so each
		// implementation is checked in both directions.
		assertArrayEquals(RC4_CIPHER, CryptUtil.encrypt(PLAIN, KEY));
		assertArrayEquals(PLAIN, CryptUtil.decrypt(RC4_CIPHER, KEY));
		assertArrayEquals(RC4_CIPHER, ARCFour.encrypt(PLAIN, KEY));
		assertArrayEquals(PLAIN, ARCFour.decrypt(RC4_CIPHER, KEY));
	}

	@Test
	public void aesCtrDecryptsFromAnOffsetInsideABlockForEachKeyLengthAndAStreamInParts() throws Exception {
		for (int keyLength : new int[] {16, 24, 32}) {
			byte[] key = new byte[keyLength];
			byte[] iv = new byte[16];
			Arrays.fill(key, (byte) 7);
			iv[15] = (byte) 0xfe; // the counter carries over into the next byte
			byte[] plain = new byte[200];
			for (int i = 0; i < plain.length; i++) {
				plain[i] = (byte) i;
			}
			Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] enc = c.doFinal(plain);

			// Offset 37 lies inside the third 16-byte block (bytes 32 to 47), so the keystream
			// must move on two blocks and 5 bytes before the first output byte.
			int offset = 37;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// the data arrives in two parts, as from a network stream: nothing is available between them
			InputStream in = new SequenceInputStream(new ByteArrayInputStream(enc, offset, 100 - offset),
					new ByteArrayInputStream(enc, 100, enc.length - 100));
			CryptUtil.decryptStreamByAES_CTR(key, iv, in, out, 64, offset);
			// The output must equal plain from index 37 to the end, 163 bytes.
			assertArrayEquals("key of " + keyLength + " bytes", Arrays.copyOfRange(plain, offset, plain.length), out.toByteArray());
		}
	}

	@Test(timeout = 10000)
	public void inflateOfTruncatedDataFailsInsteadOfSpinning() throws Exception {
		byte[] zlib = DeflateUtil.deflate("<Response><Status>11000</Status></Response>".getBytes(StandardCharsets.UTF_8), 8);
		try {
			// Half the zlib bytes cut the stream before its end, so inflate must throw
			// DataFormatException; the 10-second timeout catches a loop that waits forever for
			// more input.
			DeflateUtil.inflate(Arrays.copyOf(zlib, zlib.length / 2), 16);
			fail();
		} catch (DataFormatException e) {
			// the data ends before the stream does
		}
	}

	@Test
	public void inflateReadsZlibData() throws Exception {
		byte[] text = "<Response><Status>11000</Status></Response>".getBytes(StandardCharsets.UTF_8);
		Deflater d = new Deflater();
		d.setInput(text);
		d.finish();
		byte[] buf = new byte[256];
		// deflate returns the number of bytes written into buf, which trims the copy to the
		// compressed data; 256 bytes hold all of it for this short text.
		byte[] zlib = Arrays.copyOf(buf, d.deflate(buf));
		assertArrayEquals(text, DeflateUtil.inflate(zlib, 16));
		// DeflateUtil's own deflate output also inflates back to the text.
		assertArrayEquals(text, DeflateUtil.inflate(DeflateUtil.deflate(text, 8), 8));
	}
}
