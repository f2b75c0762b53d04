/*
 * Checks that BookendUtil.getContentsID, given a type code and a file, returns the ID each reader
 * takes from its format. The formats are the first PDF document ID in hex, a text entry in a zip,
 * the ContentsID line of a link file, the ID field of a little-endian video header, and a hash of
 * a plain file. The write and zip helpers make each fixture a new file in the rule's folder.
 * Another test reads an AES-encrypted URL back through LinkFile.getFileDataWithDecrypt, and the
 * last expects readers to throw on files of another format.
 */
package net.calmera.bookend.sdk.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.calmera.bookend.sdk.util.BookendUtil;
import net.calmera.bookend.sdk.util.Util;
import net.calmera.krpdflib.InvalidPdfException;
import net.calmera.krpdflib.PdfDecryptTest;

/**
 * Contents IDs of the content file types as BookendUtil.getContentsID reads them, and the readers' errors.
 */
public class ContentsIDTest {

	private static final String ID = "0123456789abcdef0123456789abcdef";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(byte[] data) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), data);
		return f;
	}

	/**
	 * Try-with-resources closes the stream, which finishes the single-entry archive before the
	 * file is returned.
	 */
	private File zip(String entry, String text) throws Exception {
		File f = tmp.newFile();
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(f))) {
			zout.putNextEntry(new ZipEntry(entry));
			zout.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	@Test
	public void contentsIdOfEachFileType() throws Exception {
		File pdf = PdfDecryptTest.makePdf(tmp.newFile(), "", false, false);
		try (PDDocument doc = Loader.loadPDF(pdf, "")) {
			// The expected ID is read from whatever PDF makePdf produced (the first element of its
			// document ID array, hex-encoded), so the check does not rest on fixed bytes.
			String id = Util.base16enc(((COSString) doc.getDocument().getDocumentID().get(0)).getBytes());
			assertEquals(id, BookendUtil.getContentsID(10, pdf));
		}

		// The entry text ends in a newline that the reader must drop to equal ID.
		assertEquals(ID, BookendUtil.getContentsID(7, zip(KREpubFile.CONTENTS_ID_ENTRY, ID + "\n")));
		assertEquals(ID, BookendUtil.getContentsID(23, write(("ContentsID=" + ID + "\nURL=c29tZQ==\n").getBytes())));

		// The fields after the signature take 44 bytes: two single bytes, header length 52, data
		// length 0, the 32-byte ID and a zero short. That leaves 8 of the 52 for the signature.
		ByteBuffer video = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
		video.put(VideoAudioFile.BEMP4_FILE_SIGNATURE).put((byte) 1).put((byte) 1).putInt(52).putInt(0).put(ID.getBytes()).putShort((short) 0);
		assertEquals(ID, BookendUtil.getContentsID(30, write(video.array())));

		// plain files: MD5 of the file
		assertEquals("900150983cd24fb0d6963f7d28e17f72", BookendUtil.getContentsID(1, write("abc".getBytes())));
	}

	@Test
	public void encryptedLinkTicketUrlDecryptsWithKey() throws Exception {
		byte[] key = Util.base16dec("000102030405060708090a0b0c0d0e0f", 16);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The reader is given only the key, so the URL comes back only if it decrypts with this
		// same CBC mode, PKCS5 padding and IV.
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		String url = "http://127.0.0.1:18611/contents/ab/" + ID;
		String encUrl = Base64.getEncoder().encodeToString(aes.doFinal(url.getBytes(StandardCharsets.UTF_8)));

		// These lines end in CRLF, where the first test used LF, so the link-file parser must
		// handle both.
		LinkFileData data = LinkFile.getFileDataWithDecrypt(write(("ContentsID=" + ID + "\r\nURL=" + encUrl + "\r\n").getBytes()), key);
		assertEquals(ID, data.get_contentsID());
		assertEquals(url, data.get_url());
	}

	@Test
	public void readersRejectFilesOfAnotherFormat() throws Exception {
		File text = write("just text".getBytes());
		assertThrows(InvalidPdfException.class, () -> BookendUtil.getContentsID(2, text));
		assertThrows(InvalidFileFormatException.class, () -> BookendUtil.getContentsID(7, text));
		// A readable zip holding only a mimetype entry still fails for type code 14, so that
		// reader needs more than a valid archive.
		assertThrows(InvalidFileFormatException.class, () -> BookendUtil.getContentsID(14, zip("mimetype", "application/epub+zip")));
		assertThrows(InvalidFileFormatException.class, () -> BookendUtil.getContentsID(51, text));
		assertThrows(InvalidFileFormatException.class, () -> BookendUtil.getContentsID(31, text));
	}
}
