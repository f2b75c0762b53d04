/*
 * Implements the PDF standard security handler, which encrypts and decrypts strings and streams.
 * getEncryptAlgorithm reads the /Encrypt dictionary to choose RC4 or AES. getFileKey derives the
 * file key from a password, checking it against /U first as the user password and then as the
 * owner password. getObjectKey narrows that key to one object, and crypt applies it.
 * generateEncryptDictU gives the /U value for a password. Every key and check is built from MD5
 * hashes and RC4 passes.
 */
package net.calmera.krpdflib;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.calmera.cipher.ARCFour;
import net.calmera.cipher.CipherException;
import net.calmera.util.ByteUtil;

/**
 * 標準セキュリティハンドラ (revisions 2-4: RC4 40-128 bit, and AES-128 through the /StdCF crypt filter).
 */
public class PdfEncrypt {

	/** RC4 (/V 1, 2, or crypt filter /V2). */
	public static final int ALGORITHM_RC4 = 1;

	/** AES-128 CBC (crypt filter /AESV2). */
	public static final int ALGORITHM_AES = 2;

	/** The padding string of the standard security handler. */
	private static final byte[] PADDING = {
		(byte) 0x28, (byte) 0xbf, (byte) 0x4e, (byte) 0x5e, (byte) 0x4e, (byte) 0x75, (byte) 0x8a, (byte) 0x41,
		(byte) 0x64, (byte) 0x00, (byte) 0x4e, (byte) 0x56, (byte) 0xff, (byte) 0xfa, (byte) 0x01, (byte) 0x08,
		(byte) 0x2e, (byte) 0x2e, (byte) 0x00, (byte) 0xb6, (byte) 0xd0, (byte) 0x68, (byte) 0x3e, (byte) 0x80,
		(byte) 0x2f, (byte) 0x0c, (byte) 0xa9, (byte) 0xfe, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7a };

	/**
	 * 暗号化アルゴリズムを取得
	 * @param encryptDict the /Encrypt dictionary (null: the file is not encrypted)
	 * @return ALGORITHM_RC4 or ALGORITHM_AES
	 */
	public static int getEncryptAlgorithm(PdfObjDict encryptDict)
		throws IOException, InvalidPdfException, UnsupportedPdfException
	{
		// A missing dictionary is reported as unsupported, so callers get a checked exception
		// instead of a null dereference.
		if (encryptDict == null) {
			throw new UnsupportedPdfException("the file is not encrypted.");
		}
		PdfObjName filter = encryptDict.get_objName("Filter");
		if ((filter == null) || !filter.get_data().equals("Standard")) {
			throw new UnsupportedPdfException("security handler is not /Standard.");
		}
		// When /V is absent it counts as 0, which reaches the unsupported error at the end.
		int v = encryptDict.is_exist_obj("V") ? encryptDict.get_objNumeric("V").get_dataByInt() : 0;
		if ((v == 1) || (v == 2)) {
			return ALGORITHM_RC4;
		}
		if (v == 4) {
			PdfObjName stmF = encryptDict.get_objName("StmF");
			PdfObjDict cf = encryptDict.get_objDict("CF");
			// Only the stream filter named by /StmF decides the algorithm, and /StrF is not read.
			// A missing /StmF, /CF or filter entry leaves cfm null and ends in the crypt filter
			// error.
			PdfObjDict filterDict = ((stmF != null) && (cf != null)) ? cf.get_objDict(stmF.get_data()) : null;
			PdfObjName cfm = (filterDict != null) ? filterDict.get_objName("CFM") : null;
			if (cfm != null) {
				if (cfm.get_data().equals("V2")) {
					return ALGORITHM_RC4;
				}
				if (cfm.get_data().equals("AESV2")) {
					return ALGORITHM_AES;
				}
			}
			throw new UnsupportedPdfException("crypt filter is not supported.");
		}
		throw new UnsupportedPdfException("encryption /V " + v + " is not supported.");
	}

	/**
	 * メタデータを暗号化するか (/EncryptMetadata, true when absent)
	 */
	public static boolean isEncryptMetaData(PdfObjDict encryptDict)
		throws IOException, InvalidPdfException
	{
		PdfObj obj = encryptDict.get_obj("EncryptMetadata");
		// Only the keyword false turns encryption of metadata off. An absent key or any other
		// value counts as true.
		return (obj == null) || !"false".equals(obj.get_keyword());
	}

	/**
	 * ファイルキーを取得: the password is tried as the user password, then as the owner password.
	 * @throws InvalidPdfException the password is wrong
	 */
	public static byte[] getFileKey(byte[] password, PdfObjDict encryptDict, byte[] fileID1)
		throws IOException, InvalidPdfException, NoSuchAlgorithmException
	{
		byte[] o = encryptDict.get_objString("O").get_data();
		byte[] u = encryptDict.get_objString("U").get_data();
		int p = encryptDict.get_objNumeric("P").get_dataByInt();
		int r = encryptDict.get_objNumeric("R").get_dataByInt();
		// /Length is in bits and defaults to 40. Revision 2 ignores it because keyLength fixes 5
		// bytes.
		int lengthBits = encryptDict.is_exist_obj("Length") ? encryptDict.get_objNumeric("Length").get_dataByInt() : 40;
		boolean encryptMetadata = isEncryptMetaData(encryptDict);

		// First the password is tried as the user password.
		byte[] key = computeFileKey(password, o, p, r, lengthBits, fileID1, encryptMetadata);
		if (isUserKey(key, u, r, fileID1)) {
			return key;
		}

		// owner password: its key decrypts /O to the user password
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] hash = md5.digest(pad(password));
		if (r >= 3) {
			for (int i = 0; i < 50; i++) {
				hash = md5.digest(hash);
			}
		}
		// The owner key is the MD5 of the padded password, rehashed 50 more times for revision 3
		// and later, then cut to the key length. For example, /Length 128 gives 16 bytes, and
		// revision 2 gives 5 bytes.
		byte[] ownerKey = ByteUtil.subByteArray(hash, 0, keyLength(r, lengthBits));
		byte[] userPassword = o;
		if (r == 2) {
			userPassword = ARCFour.decrypt(o, ownerKey);
		} else {
			// Revision 3 and later undo, in reverse order, the 20 RC4 passes that made /O, using
			// the owner key XORed with 19 down to 0.
			for (int i = 19; i >= 0; i--) {
				userPassword = ARCFour.decrypt(userPassword, xor(ownerKey, i));
			}
		}
		// The recovered user password must pass the same /U check, so an owner password can only
		// work through it.
		key = computeFileKey(userPassword, o, p, r, lengthBits, fileID1, encryptMetadata);
		if (isUserKey(key, u, r, fileID1)) {
			return key;
		}
		throw new InvalidPdfException("the password is incorrect.");
	}

	/**
	 * 暗号化ディクショナリの/Uの値を生成
	 */
	public static byte[] generateEncryptDictU(byte[] password, byte[] o, int p, int r, int lengthBits, byte[] fileID1, boolean isEncryptMetadata)
		throws NoSuchAlgorithmException
	{
		// /U is derived from the file key for these parameters, so the values passed must be the
		// same ones stored in the dictionary.
		return computeU(computeFileKey(password, o, p, r, lengthBits, fileID1, isEncryptMetadata), r, fileID1);
	}

	/**
	 * オブジェクトごとの鍵 (the file key with the object and generation numbers, and "sAlT" for AES)
	 */
	static byte[] getObjectKey(byte[] fileKey, int objNum, int genNum, int algorithm)
		throws NoSuchAlgorithmException
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(fileKey);
		// Takes the low three bytes of the object number and the low two bytes of the generation,
		// little-endian. For example, object 258 gives 02 01 00.
		md5.update(new byte[] { (byte) objNum, (byte) (objNum >> 8), (byte) (objNum >> 16), (byte) genNum, (byte) (genNum >> 8) });
		if (algorithm == ALGORITHM_AES) {
			md5.update(new byte[] { 0x73, 0x41, 0x6c, 0x54 });
		}
		// The object key is the file key length plus 5, capped at 16. A 5-byte file key gives 10
		// bytes, and a 16-byte file key gives 16.
		return ByteUtil.subByteArray(md5.digest(), 0, Math.min(fileKey.length + 5, 16));
	}

	/**
	 * 文字列・ストリームの暗号化/復号 (AES data is the 16-byte IV followed by the padded cipher text)
	 */
	static byte[] crypt(boolean isEncrypt, byte[] data, byte[] objKey, int algorithm)
		throws CipherException
	{
		if (algorithm == ALGORITHM_RC4) {
			// RC4 is symmetric, so the same call both encrypts and decrypts.
			return ARCFour.encrypt(data, objKey);
		}
		// Empty AES data decrypts to empty data without needing an IV.
		if (!isEncrypt && (data.length == 0)) {
			return data;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec key = new SecretKeySpec(objKey, "AES");
			if (isEncrypt) {
				byte[] iv = new byte[16];
				// Each encryption draws a new random IV and puts it before the cipher text.
				new SecureRandom().nextBytes(iv);
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
				byte[] body = cipher.doFinal(data);
				byte[] out = new byte[16 + body.length];
				System.arraycopy(iv, 0, out, 0, 16);
				System.arraycopy(body, 0, out, 16, body.length);
				return out;
			}
			// Checked first because the IV is read from the first 16 bytes.
			if (data.length < 16) {
				throw new CipherException("AES data shorter than its IV");
			}
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
			return cipher.doFinal(data, 16, data.length - 16);
		} catch (GeneralSecurityException e) {
			throw new CipherException(e.getMessage(), e);
		}
	}

	/** Algorithm 2: the file key from a user password. */
	private static byte[] computeFileKey(byte[] password, byte[] o, int p, int r, int lengthBits, byte[] fileID1, boolean encryptMetadata)
		throws NoSuchAlgorithmException
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// Hashes the padded password, /O, /P as four little-endian bytes (for example, -4 gives fc
		// ff ff ff), and the first file ID element.
		md5.update(pad(password));
		md5.update(o);
		md5.update(new byte[] { (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24) });
		md5.update(fileID1);
		// Only revision 4 and later with unencrypted metadata add four 0xff bytes.
		if ((r >= 4) && !encryptMetadata) {
			md5.update(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff });
		}
		int n = keyLength(r, lengthBits);
		byte[] hash = md5.digest();
		if (r >= 3) {
			for (int i = 0; i < 50; i++) {
				// Each of the 50 rounds hashes only the first n bytes of the previous hash, so the
				// key length affects every round.
				hash = md5.digest(ByteUtil.subByteArray(hash, 0, n));
			}
		}
		return ByteUtil.subByteArray(hash, 0, n);
	}

	/** Algorithms 4 and 5: the /U value of a file key. */
	private static byte[] computeU(byte[] fileKey, int r, byte[] fileID1)
		throws NoSuchAlgorithmException
	{
		if (r == 2) {
			// For revision 2, /U is the padding string encrypted with RC4 under the file key,
			// which gives all 32 bytes.
			return ARCFour.encrypt(PADDING, fileKey);
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(PADDING);
		// For revision 3 and later, MD5 of the padding string and the file ID is encrypted once
		// with the key. It is then encrypted 19 more times with the key XORed with 1 to 19.
		byte[] x = ARCFour.encrypt(md5.digest(fileID1), fileKey);
		for (int i = 1; i <= 19; i++) {
			x = ARCFour.encrypt(x, xor(fileKey, i));
		}
		// Only the first 16 bytes are filled and the rest stay zero. isUserKey compares just those
		// 16 bytes for these revisions.
		byte[] u = new byte[32];
		System.arraycopy(x, 0, u, 0, 16);
		return u;
	}

	/** Algorithm 6: whether the key gives /U (revision 3 and later compare the first 16 bytes). */
	private static boolean isUserKey(byte[] fileKey, byte[] u, int r, byte[] fileID1)
		throws NoSuchAlgorithmException
	{
		byte[] computed = computeU(fileKey, r, fileID1);
		int n = (r == 2) ? 32 : 16;
		// A /U shorter than the compared length never matches.
		return (u.length >= n) && MessageDigest.isEqual(ByteUtil.subByteArray(computed, 0, n), ByteUtil.subByteArray(u, 0, n));
	}

	private static int keyLength(int r, int lengthBits)
	{
		// Revision 2 always uses 5-byte keys. Later revisions convert /Length from bits, so 128
		// gives 16 bytes.
		return (r == 2) ? 5 : lengthBits / 8;
	}

	/** The password padded or cut to 32 bytes. */
	private static byte[] pad(byte[] password)
	{
		byte[] padded = new byte[32];
		int n = Math.min(password.length, 32);
		System.arraycopy(password, 0, padded, 0, n);
		// Password bytes beyond 32 are dropped, and a shorter password is filled from the start of
		// PADDING. For example, a 5-byte password keeps its 5 bytes and takes PADDING's first 27.
		System.arraycopy(PADDING, 0, padded, n, 32 - n);
		return padded;
	}

	private static byte[] xor(byte[] key, int value)
	{
		byte[] result = new byte[key.length];
		for (int i = 0; i < key.length; i++) {
			// Only the low 8 bits of value matter. The callers pass 0 to 19.
			result[i] = (byte) (key[i] ^ value);
		}
		return result;
	}
}
