/*
 * Checks the PIN and mail-address checks in BookendUtil and the keyed copyFile cipher, which runs
 * the same way to encrypt and to decrypt. It also checks that FileUtil.renameWithOverWrite leaves
 * the target untouched when the source file is missing.
 */
package net.calmera.bookend.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The input checks of registration, and the stored-content cipher and file replacement. */
@RunWith(RobolectricTestRunner.class)
public class BookendUtilTest {

	@Test
	public void pinCarriesACheckDigit() {
		// 1 + (2*2) + 3 + digitsum(4*2) = 16 -> check digit 4; 5 + (9*2 -> 9) + 0 + (9*2 -> 9) = 23 -> 7
		assertTrue(BookendUtil.check_pin("12344"));
		assertTrue(BookendUtil.check_pin("59097"));
		assertFalse(BookendUtil.check_pin("12345"));
		assertFalse(BookendUtil.check_pin("1234"));
		// A letter makes the check return false instead of throwing.
		assertFalse(BookendUtil.check_pin("12a44"));
		assertFalse(BookendUtil.check_pin(""));
	}

	@Test
	public void mailAddressNeedsUserAndDomain() {
		// Surrounding spaces are accepted, so the address is trimmed before it is checked;
		// reader@localhost then fails because its domain has no dot.
		assertTrue(BookendUtil.checkMailAddress(" reader@example.com "));
		assertFalse(BookendUtil.checkMailAddress("reader@localhost"));
		assertFalse(BookendUtil.checkMailAddress("reader.example.com"));
		// null gives false rather than an exception.
		assertFalse(BookendUtil.checkMailAddress(null));
	}

	@Test
	public void storedContentCipherRoundTripsWithTheSameBlockSize() throws Exception {
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++) {
			// 10000 bytes are 2 × 4096 + 1808, so the last block is short.
			data[i] = (byte) (i * 7);
		}
		byte[] key = Util.genRandomData(32);
		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		BookendUtil.copyFile(new ByteArrayInputStream(data), enc, key, 4096);
		assertFalse(java.util.Arrays.equals(data, enc.toByteArray()));
		ByteArrayOutputStream dec = new ByteArrayOutputStream();
		// Running copyFile again with the same key and block size decrypts.
		BookendUtil.copyFile(new ByteArrayInputStream(enc.toByteArray()), dec, key, 4096);
		// Equal lengths show that no padding is added to the short last block.
		assertEquals(data.length, dec.size());
		assertTrue(java.util.Arrays.equals(data, dec.toByteArray()));
	}

	@Test
	public void renameThatFailsKeepsTheStoredFile() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File stored = new File(dir, "content");
		FileUtil.write(stored, new byte[] {1, 2, 3});
		// the re-encrypted copy is not there, so it cannot take the stored file's place
		FileUtil.renameWithOverWrite(new File(dir, "content~"), stored);
		assertTrue(java.util.Arrays.equals(new byte[] {1, 2, 3}, FileUtil.readFileData(stored)));
	}
}
