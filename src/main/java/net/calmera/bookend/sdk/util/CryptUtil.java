package net.calmera.bookend.sdk.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化・復号化ユーティリティクラス.
 *
 */
public class CryptUtil {

	// Default buffer size for stream processing.
	public static final int DEFAULT_BUFF_SIZE = 10 * 4096;

	// The AES block size, whatever the key length; the CTR counter counts blocks of it.
	private static final int AES_BLOCK_SIZE = 16;

	// -------------------------------------
	// ストリーム処理以外
	// -------------------------------------

	/**
	 * バイト配列を復号化する.
	 * @param src
	 * @param key
	 * @return
	 */
	public static byte[] decrypt(byte[] src, byte[] key) {
		return process(src, key, new byte[src.length]);
	}

	/**
	 * バイト配列を暗号化する.
	 * @param src
	 * @param key
	 * @return
	 */
	public static byte[] encrypt(byte[] src, byte[] key) {
		return process(src, key, new byte[src.length]);
	}

	/**
	 * バイト配列を暗号化する.
	 * @param src
	 * @param key
	 * @param dest
	 * @return
	 */
	public static byte[] encrypt(byte[] src, byte[] key, byte[] dest) {
		return process(src, key, dest);
	}

	/**
	 * バイト配列を復号化する.
	 * @param src
	 * @param key
	 * @param dest
	 * @return
	 */
	public static byte[] decrypt(byte[] src, byte[] key, byte[] dest) {
		return process(src, key, dest);
	}

	/**
	 * コア処理.
	 * 暗号化と複号化で同じ処理でよい.
	 * @param src
	 * @param key
	 * @return
	 */
	private static byte[] process(byte[] src, byte[] key, byte[] dest) {
		byte state[] = new byte[256];

		int x = 0;
		int t = 0;
		for (int i = 0; i < 256; i++) {
			state[i] = (byte)i;
		}

		int j = 0;
		for (int i = 0; i < 256; i++) {
			t = (j + state[i] + key[i % key.length]) % 256;

			byte temp = state[i];
			state[i] = state[t & 0xFF];
			state[t & 0xFF] = temp;

			j = t & 0xFF;
		}
		j = 0;

		for (int i = 0; i < src.length; i++) {
			x = (x + 1) % 256 & 0xFF;
			j = (j + state[x]) % 256 & 0xFF;

			byte temp = state[x];
			state[x] = state[j];
			state[j] = temp;

			t = (state[x] + state[j]) % 256 & 0xFF;
			final byte val = state[t];

			dest[i] = (byte)(src[i] ^ val);
		}

		return dest;
	}

	// -------------------------------------
	// ストリーム処理
	// -------------------------------------

	/**
	 * Encrypts bytes read from a stream by AES/CTR/NoPadding and writes the encrypted bytes to a stream.
	 *
	 * @param key key for AES encryption.
	 * @param iv The initialization vector for AES encryption.
	 * @param src input stream.
	 * @param dest output stream.
	 * @param buff_size It is recommended to use DEFAULT_BUFF_SIZE (4096 * 10) as buff_size.
	 * @throws Exception
	 */
	public static void encryptStreamByAES_CTR(final byte[] key, final byte[] iv,
			final InputStream src, final OutputStream dest,
			final int buff_size)
			throws Exception {
		processStreamData(Cipher.ENCRYPT_MODE, "AES/CTR/NoPadding", key, iv, src, dest, buff_size, 0);
	}

	/**
	 * Decrypts bytes read from a stream by AES/CTR/NoPadding and writes the decrypted bytes to a stream.
	 *
	 * @param key key for AES decryption.
	 * @param iv The initialization vector for AES decryption.
	 * @param src input stream.
	 * @param dest output stream.
	 * @param buff_size It is recommended to use DEFAULT_BUFF_SIZE (4096 * 10) as buff_size.
	 * @param offset Specify offset in encrypted data if the beginning of src stream is not offset 0 in the encrypted data.
	 * @throws Exception
	 */
	public static void decryptStreamByAES_CTR(final byte[] key, final byte[] iv,
			final InputStream src, final OutputStream dest,
			final int buff_size, final int offset)
					throws Exception {
		processStreamData(Cipher.DECRYPT_MODE, "AES/CTR/NoPadding", key, iv, src, dest, buff_size, offset);
	}

	/**
	 * Encrypts bytes read from a stream by AES/CBC/PKCS5Padding and writes the encrypted bytes to a stream.
	 *
	 * @param key key for AES encryption.
	 * @param iv The initialization vector for AES encryption.
	 * @param src input stream.
	 * @param dest output stream.
	 * @param buff_size It is recommended to use DEFAULT_BUFF_SIZE (4096 * 10) as buff_size.
	 * @throws Exception
	 */
	public static void encryptStreamByAES_CBC(final byte[] key, final byte[] iv,
			final InputStream src, final OutputStream dest,
			final int buff_size)
					throws Exception {

		processStreamData(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", key, iv, src, dest, buff_size, 0);
	}

	/**
	 * Decrypts bytes read from a stream by AES/CBC/PKCS5Padding and writes the decrypted bytes to a stream.
	 *
	 * @param key key for AES decryption.
	 * @param iv The initialization vector for AES decryption.
	 * @param src input stream.
	 * @param dest output stream.
	 * @param buff_size It is recommended to use DEFAULT_BUFF_SIZE (4096 * 10) as buff_size.
	 * @throws Exception
	 */
	public static void decryptStreamByAES_CBC(final byte[] key, final byte[] iv,
			final InputStream src, final OutputStream dest,
			final int buff_size)
					throws Exception {
		processStreamData(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", key, iv, src, dest, buff_size, 0);
	}

	private static void processStreamData(final int mode, String algorythm, final byte[] key, final byte[] iv,
			final InputStream src, final OutputStream dest, final int buff_size, final int offset)
					throws Exception {

		int xsize = buff_size % key.length;
		int bufsize = (xsize != 0) ? (buff_size + buff_size - xsize) : buff_size;

		byte[] new_iv = (offset > 0) ? update_iv(iv, offset / AES_BLOCK_SIZE) : iv;
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		IvParameterSpec ivps = new IvParameterSpec(new_iv);
		Cipher cipher = Cipher.getInstance(algorythm);
		cipher.init(mode, keySpec, ivps);

		int size = 0;
		int xlen = (offset > 0) ? move_forward(cipher, offset % AES_BLOCK_SIZE) : 0;
		byte[] buff1 = new byte[bufsize];
		while ((size = src.read(buff1)) != -1) {
			byte[] buff2 = cipher.update(buff1, 0, size);
			if (buff2 != null && buff2.length > 0) {
				if (xlen > 0) {
					dest.write(buff2, xlen, buff2.length - xlen);
					xlen = 0;
				} else {
					dest.write(buff2);
				}
			}
		}
		byte[] buff3 = cipher.doFinal();
		if (buff3 != null && buff3.length > 0) {
			dest.write(buff3, xlen, buff3.length - xlen);
		}
	}

	private static int move_forward(final Cipher cipher, final int forward_size) {
		int ret = 0;
		if (forward_size > 0) {
			ret = forward_size;
			byte[] tmp_buff = cipher.update(new byte[forward_size]);
			if (tmp_buff != null) {
				ret = forward_size - tmp_buff.length;
			}
		}
		return ret;
	}

	private static byte[] update_iv(byte[] iv, long blocks) {
		ByteBuffer buff_iv = ByteBuffer.allocate(iv.length);
		buff_iv.order(ByteOrder.BIG_ENDIAN);
		buff_iv.put(iv);
		buff_iv.putLong(8, buff_iv.getLong(8) + blocks);
		return buff_iv.array();
	}
}
