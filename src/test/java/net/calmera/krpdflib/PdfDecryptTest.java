package net.calmera.krpdflib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.calmera.bookend.sdk.util.BookendUtil;
import net.calmera.bookend.sdk.util.Util;

/**
 * The protected-PDF path: BookendUtil.decryptPdfFile writes the PDF re-encrypted with an empty user password.
 */
public class PdfDecryptTest {

	static final String KEY_HEX = "00112233445566778899aabbccddeeff0f1e2d3c4b5a69788796a5b4c3d2e1f0";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A one-page PDF with a title and a compressed content stream, protected with userPassword unless null
	 * (a classic xref table unless xrefStream).
	 */
	public static File makePdf(File file, String userPassword, boolean aes, boolean xrefStream) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.moveTo(10, 10);
				cs.lineTo(100, 200);
				cs.stroke();
			}
			doc.getDocumentInformation().setTitle("Protected title");
			if (userPassword != null) {
				StandardProtectionPolicy policy = new StandardProtectionPolicy("owner-pw", userPassword, new AccessPermission());
				policy.setEncryptionKeyLength(128);
				policy.setPreferAES(aes);
				doc.protect(policy);
			}
			doc.save(file, xrefStream ? CompressParameters.DEFAULT_COMPRESSION : CompressParameters.NO_COMPRESSION);
		}
		return file;
	}

	/** How many of this process's file descriptors are open on the file (Linux's /proc/self/fd). */
	private static int openHandles(File file) throws IOException {
		Path target = file.getCanonicalFile().toPath();
		int n = 0;
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					if (Files.readSymbolicLink(fd).equals(target)) {
						n++;
					}
				} catch (IOException e) {
					// closed while listed
				}
			}
		}
		return n;
	}

	private File decrypt(int type, File src, byte[] key) throws Exception {
		File out = tmp.newFile();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			BookendUtil.decryptPdfFile(type, src, key, fos);
		}
		return out;
	}

	@Test
	public void decryptedPdfOpensWithEmptyPassword() throws Exception {
		byte[] key = Util.base16dec(KEY_HEX, 32);
		// type 10 (KRPDFX): user password = the licence key, RC4; type 2 (KRPDF): empty user password, AES
		Object[][] cases = {
			{ 10, new String(key, StandardCharsets.ISO_8859_1), false, key },
			{ 2, "", true, null },
		};
		for (Object[] c : cases) {
			String password = (String) c[1];
			File src = makePdf(tmp.newFile(), password, (Boolean) c[2], false);
			File out = decrypt((Integer) c[0], src, (byte[]) c[3]);
			assertEquals(0, openHandles(src));

			try (PDDocument in = Loader.loadPDF(src, password); PDDocument doc = Loader.loadPDF(out, "")) {
				assertTrue(doc.isEncrypted());
				assertEquals("Protected title", doc.getDocumentInformation().getTitle());
				assertArrayEquals(in.getPage(0).getContents().readAllBytes(), doc.getPage(0).getContents().readAllBytes());
			}
		}
	}

	@Test
	public void wrongKeyAndUnsupportedFilesFail() throws Exception {
		File protectedPdf = makePdf(tmp.newFile(), "right", false, false);
		assertThrows(InvalidPdfException.class, () -> decrypt(10, protectedPdf, "wrong".getBytes()));
		assertEquals(0, openHandles(protectedPdf));
		// not encrypted; cross-reference stream
		assertThrows(UnsupportedPdfException.class, () -> decrypt(2, makePdf(tmp.newFile(), null, false, false), null));
		assertThrows(UnsupportedPdfException.class, () -> decrypt(2, makePdf(tmp.newFile(), "", false, true), null));
		// not a PDF
		File text = tmp.newFile();
		Files.write(text.toPath(), "plain text".getBytes());
		assertThrows(InvalidPdfException.class, () -> decrypt(2, text, null));
	}
}
