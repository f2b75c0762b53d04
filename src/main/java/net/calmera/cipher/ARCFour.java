package net.calmera.cipher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.calmera.util.ByteUtil;

/**
 * ARC4ストリームAPI
 */
public class ARCFour {
	/**
	 * 復号のストリーム処理
	 * @param input
	 * @param output
	 * @param key
	 * @throws IOException
	 */
	public static void decrypt(File input, File output, byte[] key)
		throws IOException
	{
		process(input, output, key);
	}

	/**
	 * 復号処理
	 * @param input
	 * @param key
	 * @return
	 */
	public static byte[] decrypt(byte[] input, byte[] key)
	{
		return process(input, key, false);
	}

	/**
	 * 復号処理（入力上書き）
	 * @param input
	 * @param key
	 * @return
	 */
	public static byte[] decryptOverWrite(byte[] input, byte[] key)
	{
		return process(input, key, true);
	}

	/**
	 * 暗号化のストリーム処理
	 * @param input
	 * @param output
	 * @param key
	 * @throws IOException
	 */
	public static void encrypt(File input, File output, byte[] key)
		throws IOException
	{
		process(input, output, key);
	}


	/**
	 * 暗号処理
	 * @param input
	 * @param key
	 * @return
	 */
	public static byte[] encrypt(byte[] input, byte[] key)
	{
		return process(input, key, false);
	}

	/**
	 * 暗号処理（入力上書き）
	 * @param input
	 * @param key
	 * @return
	 */
	public static byte[] encryptOverWrite(byte[] input, byte[] key)
	{
		return process(input, key, true);
	}

	/**
	 * 処理
	 * @param input
	 * @param output
	 * @param key
	 * @throws IOException
	 */
	private static void process(File input, File output, byte[] key)
		throws IOException
	{
		InputStream is = new BufferedInputStream(new FileInputStream(input));
		try {
			OutputStream os = new BufferedOutputStream(new FileOutputStream(output));
			try {
				ARCFour arc4 = new ARCFour(key);
				byte[] inputData = new byte[1024];
				byte[] outputData;
				int len = -1;
				while ((len = is.read(inputData)) > 0) {
					if (len != inputData.length) {
						inputData = ByteUtil.subByteArray(inputData, 0, len);
					}
					outputData = arc4.processData(inputData, false);
					os.write(outputData);
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}

	/**
	 * 処理
	 * @param input
	 * @param key
	 * @param inPlace
	 * @return
	 */
	private static byte[] process(byte[] input, byte[] key, boolean inPlace)
	{
		ARCFour arc4 = new ARCFour(key);
		return arc4.processData(input, inPlace);
	}

	/** The i. */
	private int _i;

	/** The j. */
	private int _j;

	/** The s. */
	private byte[] _s = new byte[256];

	/**
	 * コンストラクタ
	 * @param key
	 */
	public ARCFour(byte[] key)
	{
		for (int i = 0; i < _s.length; i++) {
			_s[i] = (byte) i;
		}

		int j = 0, t = 0;
		for (int i = 0; i < 256; i++) {
			j = (j + _s[i] + key[i % key.length]) % 256;
			j &= 0xff;
			t = _s[i];
			_s[i] = _s[j];
			_s[j] = (byte)t;
		}

		_i = 0;
		_j = 0;
	}

	/**
	 * データ処理
	 * @param inputData
	 * @param inPlace
	 * @return
	 */
	public byte[] processData(byte[] inputData, boolean inPlace)
	{
		byte[] outputData;

		if (inPlace) {
			// 入力を上書きする場合
			outputData = inputData;
		} else {
			outputData = new byte[inputData.length];
		}

		int t;
		for (int i = 0; i < inputData.length; i++) {
			_i = (_i + 1) % 256;
			_i &= 0xff;
			_j = (_j + _s[_i]) % 256;
			_j &= 0xff;

			t = _s[_i];
			_s[_i] = _s[_j];
			_s[_j] = (byte)t;

			t = (_s[_i] + _s[_j]) % 256;
			t &= 0xff;
			outputData[i] = (byte) (_s[t] ^ inputData[i]);
		}

		return outputData;
	}
}
