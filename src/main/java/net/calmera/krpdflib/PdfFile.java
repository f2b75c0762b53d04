/*
 * Reads an encrypted PDF and writes a decrypted copy, optionally re-encrypted under a new
 * password. open loads the cross-reference entries and trailer, which the cached catalog, encrypt
 * and info dictionary getters depend on, so it must run first. decrypt derives the file key from
 * the read password, walks every xref entry in order, and writes each object to a
 * CustomBufferedOutputStream, recording the stream position as the object's new offset. It then
 * strips or keeps the Encrypt reference in the trailer and writes the rebuilt xref table and
 * trailer.
 */
package net.calmera.krpdflib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

import net.calmera.cipher.CipherException;
import net.calmera.krpdflib.log.Log;
import net.calmera.util.Base16Encode;
import net.calmera.util.FileUtil;

/**
 * PDFファイル(ライブラリ内部で使用するレベル)
 */
public class PdfFile {

	/**
	 * The flag goes to a static FileUtil setting, so it affects all PdfFile instances, not just
	 * one.
	 */
	public static void enableStaticBuffer(boolean isEnable)
	{
		FileUtil.setStaticBuffer(isEnable);
	}

	/**
	 * Raw bytes of element 0 of the trailer's ID array; they are an input to both file-key
	 * derivation and U regeneration.
	 */
	protected static byte[] getFileID1(PdfObjDict trailerDict)
		throws IOException, InvalidPdfException
	{
		return trailerDict.get_objArray("ID").get_objString(0).get_data();
	}

	/**
	 * Mutates encryptDict in place: R is forced to 4 and U is regenerated from the write password
	 * plus the existing O, P, Length, file ID and metadata flag. U must be stored before
	 * getFileKey reads the dictionary, or the key would come from the old U.
	 */
	protected static byte[] getNewEncKeyAndUpdateEncryptDict(byte[] passwordForWrite, PdfObjDict encryptDict, byte[] fileID1, boolean isEncryptMetadata)
		throws InvalidPdfException, IOException, NoSuchAlgorithmException, UnsupportedPdfException
	{
		// 暗号化ディクショナリを変更
		encryptDict.get_objNumeric("R").set_data(4);
		byte[] uData = PdfEncrypt.generateEncryptDictU(passwordForWrite,
				encryptDict.get_objString("O").get_data(),
				encryptDict.get_objNumeric("P").get_dataByInt(),
				4, encryptDict.get_objNumeric("Length").get_dataByInt(),
				fileID1, isEncryptMetadata);
		encryptDict.get_objString("U").set_data(uData);

		// 新しいファイルキーを取得
		return PdfEncrypt.getFileKey(passwordForWrite, encryptDict, fileID1);
	}
	
	/** The _input file. */
	private RandomAccessFile _inputFile = null;

	/** The _xref lists. */
	private ArrayList<PdfXrefEntry> _xrefLists = null;

	/** The _trailer dict. */
	private PdfObjDict _trailerDict = null;

	/** The _catalog dict. */
	private PdfObjDict _catalogDict = null;

	/** The _encrypt dict. */
	private PdfObjDict _encryptDict = null;

	/** Information dictionary. */
	private PdfObjDict _infoDict = null;

	/**
	 * ファイルの復号処理（暗号化せずに出力）
	 *
	 * @param inputFile
	 * @param decryptedFile
	 * @param passwordForRead
	 */
	public void decrypt(File inputFile, File decryptedFile, byte[] passwordForRead)
		throws FileNotFoundException, IOException, InvalidPdfException, NoSuchAlgorithmException, UnsupportedPdfException, CipherException, DataFormatException
	{
		// No write password means the output carries no encryption; false skips page-object
		// registration.
		decrypt(inputFile, new FileOutputStream(decryptedFile), passwordForRead, null, false);
	}

	/**
	 * ファイルの復号処理
	 *
	 * @param inputFile
	 * @param decryptedFile
	 * @param passwordForRead
	 * @param passwordForWrite
	 * @param addPagesObjReg
	 */
	public void decrypt(File inputFile, File decryptedFile, byte[] passwordForRead, byte[] passwordForWrite, boolean addPagesObjReg)
		throws FileNotFoundException, IOException, InvalidPdfException, NoSuchAlgorithmException, UnsupportedPdfException, CipherException, DataFormatException
	{
		decrypt(inputFile, new FileOutputStream(decryptedFile), passwordForRead, passwordForWrite, addPagesObjReg);
	}

	/**
	 * ファイルの復号処理
	 *
	 * @param inputFile
	 * @param outputStream
	 * @param passwordForRead
	 * @param passwordForWrite
	 * @param addPagesObjReg
	 * @throws FileNotFoundException
	 * @throws DataFormatException
	 */
	public void decrypt(File inputFile, FileOutputStream outputStream, byte[] passwordForRead, byte[] passwordForWrite, boolean addPagesObjReg)
		throws FileNotFoundException, IOException, InvalidPdfException, NoSuchAlgorithmException, UnsupportedPdfException, CipherException, DataFormatException
	{
		// Wrapped so getPosition can supply each object's new byte offset for the xref table.
		CustomBufferedOutputStream out = new CustomBufferedOutputStream(outputStream);
		try {
			if (Log.isEnable()) {
				Log.i("input=" + inputFile);
				Log.i("output=" + out);
			}

			// A null read password is treated as an empty byte array.
			if (passwordForRead == null)
				passwordForRead = "".getBytes();

			// Sets _inputFile, _xrefLists and _trailerDict; every step below reads them.
			open(inputFile);
			PdfObjDict catalogDict = getCatalogDict();
			PdfObjDict encryptDict = getEncryptDict();
			int objDictAlgorithm = PdfEncrypt.getEncryptAlgorithm(encryptDict);

			byte[] fileID1 = getFileID1(_trailerDict);
			// Key used to decrypt each object's strings and streams from the input.
			byte[] outputFileKey = PdfEncrypt.getFileKey(passwordForRead, encryptDict, fileID1);

			// -1 matches no object number, so the metadata check below never fires when the
			// catalog has no Metadata entry.
			int metaDataObjNum = -1;
			if (catalogDict.is_exist_obj("Metadata")) {
				metaDataObjNum = catalogDict.get_objIndirectRef("Metadata").get_refObjNum();
			}
			boolean isEncryptMetadata = PdfEncrypt.isEncryptMetaData(encryptDict);

			PdfPageContentsInfoList infoList = null;
			// infoList stays null unless page registration is requested; the find call in the loop
			// is guarded by the same flag.
			if (addPagesObjReg) {
				infoList = PdfPageContents.getPageContentsObjInfo(catalogDict, outputFileKey, objDictAlgorithm);
			}

			// 出力する暗号を作成（出力パスワードがnullのときは生成しない）
			byte[] newKeyForObjDic = null;
			// Besides returning the new key, this edits encryptDict, and that edited dictionary is
			// what gets written as the encrypt object later.
			if (passwordForWrite != null) {
				newKeyForObjDic = getNewEncKeyAndUpdateEncryptDict(passwordForWrite, encryptDict, fileID1, isEncryptMetadata);
			}

			// newXrefList keeps the same index order as the old list; each written object's entry
			// is replaced by one carrying its new offset.
			ArrayList<PdfXrefEntry> oldXrefList = _xrefLists;
			ArrayList<PdfXrefEntry> newXrefList = new ArrayList<PdfXrefEntry>(oldXrefList.size());

			// PDFヘッダを出力
			PdfWriter.writePdfHeader(out, "1.4");

			for (int i = 0; i < oldXrefList.size(); i++) {
				PdfXrefEntry xEntry = oldXrefList.get(i);
				newXrefList.add(xEntry);

				if (Log.isEnable()) {
					Log.i(String.format("object=%d, offset=%d", xEntry.get_objNum(), xEntry.get_offset()));
				}

				// フリーオブジェクトは書き出さない
				if (xEntry.get_type() == 1) {
					// Type 1 entries are kept in the new table as they were, with no object body
					// written.
					continue;
				}

				boolean isDecrypt = true;

				// 出力パスワードがない場合は暗号化ディクショナリを書き出さない
				if (xEntry.get_objNum() == encryptDict.get_objNum()) {
					if (passwordForWrite == null) {
						// Without a write password the encrypt dictionary's entry becomes offset 0
						// with type 1, the same type skipped above, so the object is dropped from
						// the output.
						newXrefList.set(i, new PdfXrefEntry(xEntry.get_objNum(), xEntry.get_genNum(), 0, 1));
						continue;
					} else {
						// With a write password the edited in-memory dictionary is written instead
						// of decrypting its stored bytes.
						isDecrypt = false;
					}
				}

				// メタデータは暗号化しない設定かどうかを判定
				if ((xEntry.get_objNum() == metaDataObjNum) && (isEncryptMetadata == false)) {
					// Metadata stored in the clear is copied byte for byte rather than run through
					// decryption.
					isDecrypt = false;
				}

				// 出力するオブジェクトの新しいオフセットを先読みして保存
				long newOffset = out.getPosition();
				// Taken before writing, so the offset points at the start of this object in the
				// new file.
				newXrefList.set(i, new PdfXrefEntry(xEntry.get_objNum(), xEntry.get_genNum(),
						newOffset, xEntry.get_type()));

				// ページオブジェクトは番号を登録するためのリスト
				PdfPageContentsInfo info = null;
				if (addPagesObjReg) {
					info = infoList.find(xEntry.get_objNum());
				}

				// 処理対象オブジェクトを書き出し
				if (isDecrypt) {
					// Passes both keys; newKeyForObjDic is null when no write password was given.
					PdfWriter.writeObjectWithDecrypt(_inputFile, out, xEntry.get_offset(),
							xEntry.get_objNum(), xEntry.get_genNum(), outputFileKey, newKeyForObjDic,
							objDictAlgorithm, oldXrefList, info);
				} else {

					// 暗号化ディクショナリのみ変更
					if (xEntry.get_objNum() == encryptDict.get_objNum()) {
						// Serializes the dictionary edited by getNewEncKeyAndUpdateEncryptDict
						// rather than the input's bytes.
						PdfWriter.writeObjectFromPdfObj(encryptDict, out, xEntry.get_objNum(), xEntry.get_genNum());
					} else {
						// Raw copy of the object from its old offset in the input.
						PdfWriter.writeObject(_inputFile, out, xEntry.get_offset(),
								xEntry.get_objNum(), xEntry.get_genNum());
					}
				}
			}

			// The output is unencrypted in this case, so the trailer must no longer point at an
			// Encrypt dictionary.
			if (passwordForWrite == null) {
				_trailerDict.remove_obj("Encrypt");
			}

			// All entries were gathered into one table for this output, so a Prev pointer to an
			// older section would refer to offsets in the input file.
			if (_trailerDict.is_exist_obj("Prev")) {
				_trailerDict.remove_obj("Prev");
			}

			// Writes the trailer dictionary as edited above; the edits stay on this instance.
			PdfWriter.writeXrefTableAndTrailer(out, newXrefList, _trailerDict);

		} finally {
			// Both files are closed even when an exception interrupts the copy; _inputFile is null
			// if open never got to set it.
			out.close();
			if (_inputFile != null) {
				_inputFile.close();
			}
		}
	}

	/**
	 * ドキュメントカタログを取得
	 * @return
	 * @throws InvalidPdfException
	 * @throws IOException
	 */
	public PdfObjDict getCatalogDict()
		throws InvalidPdfException, IOException
	{
		// First call reads Root from the trailer; later calls return the cached dictionary.
		if (_catalogDict != null) {
			return _catalogDict;
		}

		_catalogDict = _trailerDict.get_objDict("Root");
		return _catalogDict;
	}

	/**
	 * 暗号化ディクショナリを取得
	 * @return
	 * @throws InvalidPdfException
	 * @throws IOException
	 */
	public PdfObjDict getEncryptDict()
		throws InvalidPdfException, IOException
	{
		// Cached after the first lookup, so edits made by decrypt persist for later callers.
		if (_encryptDict != null) {
			return _encryptDict;
		}

		// トレイラの暗号化ディクショナリを取得
		_encryptDict = _trailerDict.get_objDict("Encrypt");
		return _encryptDict;
	}

	/**
	 * トレイラのID部の値１、２を返す
	 * @return
	 * @throws InvalidPdfException
	 * @throws IOException
	 */
	public String[] getFileID()
		throws InvalidPdfException, IOException
	{
		PdfObjArray fileID = _trailerDict.get_objArray("ID");
		PdfObjString fileID1 = fileID.get_objString(0);
		PdfObjString fileID2 = fileID.get_objString(1);
		// Both IDs are returned as Base16 strings, first then second.
		return new String[] { Base16Encode.enc(fileID1.get_data()), Base16Encode.enc(fileID2.get_data()) };
	}

	/**
	 * 情報ディクショナリを取得
	 * @return
	 * @throws InvalidPdfException
	 * @throws IOException
	 */
	public PdfObjDict getInfoDict()
		throws InvalidPdfException, IOException
	{
		// Cached after the first lookup of the trailer's Info entry.
		if (_infoDict != null) {
			return _infoDict;
		}

		_infoDict = _trailerDict.get_objDict("Info");
		return _infoDict;
	}

	/**
	 * メタデータストリームを取得（ない場合は、nullを返す）
	 * @return
	 * @throws InvalidPdfException
	 * @throws IOException
	 */
	public PdfObjStream getMetaDataStream()
		throws InvalidPdfException, IOException
	{
		PdfObjDict catalogDict = getCatalogDict();
		if (catalogDict.is_exist_obj("Metadata")) {
			return catalogDict.get_objStream("Metadata");
		} else {
			// Files whose catalog has no Metadata entry yield null instead of an exception.
			return null;
		}
	}

	public PdfObjDict getTrailerDict()
	{
		// Null until open has run.
		return _trailerDict;
	}

	/**
	 * 読み込むファイルをセット
	 * @param infile
	 * @throws FileNotFoundException
	 * @throws InvalidPdfException
	 * @throws UnsupportedPdfException
	 * @throws IOException
	 */
	public void open(File infile)
		throws FileNotFoundException, InvalidPdfException, UnsupportedPdfException, IOException
	{
		// ファイルを開く
		_inputFile = new RandomAccessFile(infile, "r");

		// 相互参照情報を取得
		PdfXrefReader xrefReader = new PdfXrefReader();
		// Collects the entries of every cross-reference section into one list.
		_xrefLists = xrefReader.getAllXrefEntries(_inputFile);
		// Read from the reader after getAllXrefEntries, which fills it in while parsing.
		_trailerDict = xrefReader.get_trailerDict();
	}
}
