/*
 * Static helpers that encrypt and decrypt byte arrays and files with AES, plus MD5 hex digests,
 * hex conversion and URL encoding. Every file method funnels into the byte-array aesEncrypt or
 * aesDecrypt: once over the whole file, once over a leading head, or once per fixed-size chunk. It
 * then writes or returns the joined results. Because each piece is padded on its own, chunked or
 * head output is read back by the matching chunked or head reader given the same size, key and IV.
 * Cipher and file failures are swallowed and reported as a null return.
 */
package com.fenbezo.audioviewer.decryption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

	/**
	 * Algorithm name used for the key spec and key generator in descrypteAES128; the
	 * transformation strings below also fix mode and padding.
	 */
	public static final String AES = "AES";
    /**
     * Used by both branches of the byte-array encryption, with or without an IV.
     */
    public static final String AES_CBC_PKCS7Padding = "AES/CBC/PKCS7Padding";
    /**
     * For AES's 16-byte blocks PKCS5 padding is byte-for-byte the same as PKCS7, so CBC decryption
     * with this reverses the encryption above when an IV is given.
     */
    public static final String AES_CBC_PKCS5Padding = "AES/CBC/PKCS5Padding";
    /**
     * Chosen by the byte-array aesDecrypt when no IV is passed.
     */
    public static final String AES_ECB_PKCS5Padding = "AES/ECB/PKCS5Padding";   
   
    /**
     * RandomAccessFile modes: sources are opened read-only, destinations read-write and created if
     * absent.
     */
    public static final String FILE_TYPE_R = "r";
    public static final String FILE_TYPE_RW = "rw";
    
    public static final String MD5 = "MD5"; 
    /**
     * Left-pad character for md5sum output.
     */
    public static final String ZERO = "0";
    
    /**
     * Encrypts input in a single doFinal call. PKCS padding always adds 1 to 16 bytes, so output
     * is the input length rounded up to the next multiple of 16 plus a block when already aligned:
     * 20 bytes become 32, and 16 bytes also become 32.
     */
    public static byte[] aesEncrypt(byte[] input, String key, byte[] iv) {
        try {
            if (key == null) 
                 return null;
            // Key bytes come from the platform default charset and must number 16, 24 or 32
            // (AES-128/192/256); a non-null IV must be 16 bytes. Anything else, or any cipher
            // exception, yields null.
            if (key.getBytes().length != 16 && key.getBytes().length != 24 && key.getBytes().length != 32) 
                 return null;
            if (iv != null && iv.length != 16)
                return null;
            
            SecretKeySpec keySpec = null;
            Cipher cipher = null;
            // Without an IV the cipher is initialised with no parameters, so the provider picks
            // the IV for this CBC encryption.
            if (iv != null) {
                keySpec = new SecretKeySpec(key.getBytes(), AES_CBC_PKCS7Padding);
                cipher = Cipher.getInstance(AES_CBC_PKCS7Padding);
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            }else {
                keySpec = new SecretKeySpec(key.getBytes(), AES_CBC_PKCS7Padding);
                cipher = Cipher.getInstance(AES_CBC_PKCS7Padding);
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            }
            return cipher.doFinal(input);
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * Each piece of at most chunkSize bytes goes through aesEncrypt separately with the same key
     * and IV, and the ciphertexts are written back to back. Example with chunkSize 1024 and a
     * 2500-byte file: pieces of 1024, 1024 and 452 bytes become 1040, 1040 and 464, 2544 in all. A
     * chunkSize that is a multiple of 16 makes each full piece grow by exactly 16, which the
     * chunked readers rely on.
     */
    @SuppressWarnings("resource")
	public static String aesEncrypt(String inFileName, String outFileName, String sKey, int chunkSize, byte[] iv){
        RandomAccessFile srcFile = null;
        RandomAccessFile dstFile = null;
        try {
            srcFile = new RandomAccessFile(new File(inFileName), FILE_TYPE_R);
            dstFile = new RandomAccessFile(new File(outFileName), FILE_TYPE_RW);
            // Truncates any existing output so a shorter result leaves no stale bytes behind.
            dstFile.setLength(0);
            long size = srcFile.length();
            byte[] buff = null;
            int len = 0;
            int position = 0;
            // When position reaches size the buffer is empty, read returns 0 and the break ends
            // the loop; a -1 from read ends it too.
            while (len != -1) {
                long restSize = size - position;
                // Strictly greater, so a remainder equal to chunkSize is read as one last full
                // piece.
                if (restSize > chunkSize) {
                    buff = new byte[chunkSize];
                } else {
                    buff = new byte[(int) restSize];
                }
                len = srcFile.read(buff);
                if (len == 0) {
                    break;
                }
                // If aesEncrypt returns null because of a bad key or IV, write throws and the
                // method returns null, with the output already truncated or partly written.
                dstFile.write(aesEncrypt(buff, sKey, iv));
                position += len;
            }
            return outFileName;
        } catch (Exception e) {
        	outFileName = null;
        } finally {
            try {
                if (srcFile != null)
                    srcFile.close();
                if (dstFile != null)
                    dstFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outFileName;
    }
    
    /**
     * Encrypts only the first headSize bytes and appends the rest unchanged; a file no longer than
     * headSize is encrypted whole. Example with headSize 1024 and a 5000-byte file: 1040 bytes of
     * ciphertext followed by 3976 plain bytes, 5016 in all.
     */
    public static String aesEncryptHead(String inFileName, String outFileName, String sKey, int headSize, byte[] iv){
        RandomAccessFile srcFile = null;
        RandomAccessFile dstFile = null;
        try {
            srcFile = new RandomAccessFile(new File(inFileName), FILE_TYPE_R);
            dstFile = new RandomAccessFile(new File(outFileName), FILE_TYPE_RW);
            dstFile.setLength(0);
            long size = srcFile.length();
            if (size > headSize) {
                byte[] buff = new byte[headSize];
                int len = srcFile.read(buff);
                byte[] temp = aesEncrypt(buff, sKey, iv);
                dstFile.write(temp);
                // The tail is sized from what the first read returned and copied with a single
                // read.
                byte[] other = new byte[(int) (size - len)];
                srcFile.read(other);
                dstFile.write(other);
            } else {
                byte[] buff = new byte[(int) size];
                srcFile.read(buff);
                byte[] temp = aesEncrypt(buff, sKey, iv);
                dstFile.write(temp);
            }
            return outFileName;
        } catch (Exception e) {
        	outFileName = null;
        } finally {
            try {
                if (srcFile != null)
                    srcFile.close();
                if (dstFile != null)
                    dstFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outFileName;
    }
    
    /**
     * Reads chunkSize + 16 bytes per full piece and decrypts each on its own, so it reverses the
     * chunked aesEncrypt given the same chunkSize, key and IV. Tracing the 2544-byte example with
     * chunkSize 1024: reads of 1040, 1040 and 464 leave 0 bytes, and the next empty read breaks.
     */
    @SuppressWarnings("resource")
	public static String aesDecrypt(String inFileName, String outFileName, String sKey, int chunkSize, byte[] iv){
        RandomAccessFile srcFile = null;
        RandomAccessFile dstFile = null;
        try {
            srcFile = new RandomAccessFile(new File(inFileName), FILE_TYPE_R);
            dstFile = new RandomAccessFile(new File(outFileName), FILE_TYPE_RW);
            dstFile.setLength(0);
            long size = srcFile.length();
            byte[] buff = null;
            int len = 0;
            int position = 0;
            while (len != -1) {
                long restSize = size - position;
                // When chunkSize is a multiple of 16 a final piece is at most chunkSize + 16
                // bytes, so either branch reads it in one go.
                if (restSize > chunkSize) {
                    // an encrypted chunk is one padding block longer than the plain chunk
                    buff = new byte[chunkSize + 16];
                } else {
                    buff = new byte[(int) restSize];
                }
                len = srcFile.read(buff);
                if (len == 0) {
                    break;
                }
                // A failed decryption yields null, so write throws and the method returns null.
                dstFile.write(aesDecrypt(buff, sKey, iv));
                position += len;
            }
            return outFileName;
        } catch (Exception e) {
        	outFileName = null;
        } finally {
            try {
                if (srcFile != null)
                    srcFile.close();
                if (dstFile != null)
                    dstFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outFileName;
    }
    
    /**
     * Reverses aesEncryptHead with the same headSize, key and IV. If the file is longer than
     * headSize, the first headSize + 16 bytes are decrypted and everything after is copied
     * unchanged; otherwise the whole file is decrypted. The 5016-byte example decrypts 1040 bytes
     * back to 1024, then copies 3976, restoring 5000. A plain file of exactly headSize bytes
     * encrypts to headSize + 16, takes the first branch and leaves an empty tail.
     */
    public static String aesDecryptHead(String inFileName, String outFileName, String sKey, int headSize, byte[] iv){
        RandomAccessFile srcFile = null;
        RandomAccessFile dstFile = null;
        int position = 0;
        try {
            srcFile = new RandomAccessFile(new File(inFileName), FILE_TYPE_R);
            dstFile = new RandomAccessFile(new File(outFileName), FILE_TYPE_RW);
            dstFile.setLength(0);
            long size = srcFile.length();
            if (size > headSize) {
                byte[] buff = new byte[headSize + 16];
                int len = srcFile.read(buff);
                byte[] tmp = aesDecrypt(buff, sKey, iv);
                dstFile.write(tmp);
                position = len;
                
                // Tail copy buffer of 5 MiB plus 16 bytes (5242896). Remainders above 5 MiB use
                // it; smaller ones get a buffer of their exact size.
                int bufSize = 5*1024*1024+16;
                
                while (len != -1) {
                    len = 0;
                    long restSize = size - position;
                    if (restSize > bufSize - 16) {
                        buff = new byte[bufSize];
                    } else {
                        buff = new byte[(int) restSize];
                    }
                    len = srcFile.read(buff);
                    if (len == 0) {
                        break;
                    }
                    // The tail was stored in plain form, so it is written without decryption.
                    dstFile.write(buff);
                    position += len;
                }
                
            } else {
                byte[] buff = new byte[(int) size];
                srcFile.read(buff);
                byte[] temp = aesDecrypt(buff, sKey, iv);
                dstFile.write(temp);
            }
            return outFileName;
        } catch (Exception e) {
        	outFileName = null;
        } finally {
            try {
                if (srcFile != null)
                    srcFile.close();
                if (dstFile != null)
                    dstFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outFileName;
    }
    
    /**
     * Same chunked decryption as the file-to-file aesDecrypt, but the plaintext is collected in
     * memory and returned, so the whole result has to fit in one array.
     */
    @SuppressWarnings("resource")
	public static byte[] aesDecryptImage(String inFileName, String sKey, int chunkSize, byte[] iv){
        RandomAccessFile srcFile = null;
        ByteArrayOutputStream out = null;
        try {
        	
        	out = new ByteArrayOutputStream();
        	
            srcFile = new RandomAccessFile(new File(inFileName), FILE_TYPE_R);
            
            long size = srcFile.length();
            byte[] buff = null;
            int len = 0;
            int position = 0;
            while (len != -1) {
                long restSize = size - position;
                if (restSize > chunkSize) {
                    buff = new byte[chunkSize + 16];
                } else {
                    buff = new byte[(int) restSize];
                }
                len = srcFile.read(buff);
                if (len == 0) {
                    break;
                }
                // ByteArrayOutputStream.write(null) throws, so one failed piece makes the method
                // return null rather than a partial result.
                out.write(aesDecrypt(buff, sKey, iv));
                position += len;
            }
            
            return out.toByteArray();
            
        } catch (Exception e) {
        } finally {
            try {
                if (srcFile != null)
                	srcFile.close();
                if (out != null)
                	out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Behaves exactly like aesDecryptImage: chunked decryption into a returned array, or null on
     * any failure.
     */
    @SuppressWarnings("resource")
	public static byte[] aesDecrypt(String inFileName, String sKey, int chunkSize, byte[] iv){
        RandomAccessFile srcFile = null;
        ByteArrayOutputStream out = null;
        try {
        	
        	out = new ByteArrayOutputStream();
        	
            srcFile = new RandomAccessFile(new File(inFileName), FILE_TYPE_R);
            
            long size = srcFile.length();
            byte[] buff = null;
            int len = 0;
            int position = 0;
            while (len != -1) {
                long restSize = size - position;
                if (restSize > chunkSize) {
                    buff = new byte[chunkSize + 16];
                } else {
                    buff = new byte[(int) restSize];
                }
                len = srcFile.read(buff);
                if (len == 0) {
                    break;
                }
                out.write(aesDecrypt(buff, sKey, iv));
                position += len;
            }
            
            return out.toByteArray();
            
        } catch (Exception e) {
        } finally {
            try {
                if (srcFile != null)
                	srcFile.close();
                if (out != null)
                	out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Applies the same key and IV checks as the byte-array aesEncrypt. It decrypts in CBC when an
     * IV is given and in ECB otherwise, and returns null on any cipher exception, such as bad
     * padding or an input length that is not a multiple of 16.
     */
    public static byte[] aesDecrypt(byte[] input, String key, byte[] iv) {
        try {
            if (key == null) 
                return null;
            if (key.getBytes().length != 16 && key.getBytes().length != 24 && key.getBytes().length != 32) 
                return null;
            if (iv != null && iv.length != 16)
                return null;
           
            SecretKeySpec keySpec = null;
            Cipher cipher = null;
            if (iv != null) {
                keySpec = new SecretKeySpec(key.getBytes(), AES_CBC_PKCS5Padding);
                cipher = Cipher.getInstance(AES_CBC_PKCS5Padding);
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
            }else {
                keySpec = new SecretKeySpec(key.getBytes(), AES_ECB_PKCS5Padding);
                cipher = Cipher.getInstance(AES_ECB_PKCS5Padding);
                cipher.init(Cipher.DECRYPT_MODE, keySpec);
            }
            return cipher.doFinal(input);
        } catch (Exception e) {
        }
        return null;
    }    
    
    /**
     * Decrypts with the key's default-charset bytes in CBC mode with PKCS5 padding and an IV of
     * sixteen zero bytes, since new Java arrays start zeroed. The key length is not checked here:
     * a length other than 16, 24 or 32 makes init throw InvalidKeyException. That error, like any
     * other failure, is printed and turns into null.
     */
    public static byte[] descrypteAES128(String secretKey, byte[] data){
    	try {
    		KeyGenerator kgen = KeyGenerator.getInstance(AES);  
    		kgen.init(128);  
    		SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), AES);
    		Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5Padding); 
    		byte[] iv = new byte[16];
    		IvParameterSpec ivSpec = new IvParameterSpec(iv);
    		cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);  
    		return cipher.doFinal(data);
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	} catch (NoSuchPaddingException e) {
    		e.printStackTrace();
    	} catch (InvalidKeyException e) {
    		e.printStackTrace();
    	} catch (IllegalBlockSizeException e) {
    		e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;  
    }
     
    /**
     * Encrypts the whole file as one piece and writes it to outFileName, returning that name or
     * null. The file is read into a single int-sized array with one read call.
     */
    public static String aesEncrypt(String inFileName, String outFileName, String sKey, byte[] iv){
        RandomAccessFile srcFile = null;
        RandomAccessFile dstFile = null;
        try {
            srcFile = new RandomAccessFile(new File(inFileName), FILE_TYPE_R);
            dstFile = new RandomAccessFile(new File(outFileName), FILE_TYPE_RW);
            dstFile.setLength(0);
            byte[] buff = null;
            buff = new byte[(int) srcFile.length()];
            srcFile.read(buff);
            byte[] dataByte = aesEncrypt(buff, sKey, iv);
            dstFile.write(dataByte);
        } catch (Exception e) {
        	outFileName = null;
        } finally {
            try {
                if (srcFile != null)
                    srcFile.close();
                if (dstFile != null)
                    dstFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outFileName;
    }
    
    /**
     * Reverses the whole-file aesEncrypt with one read, one aesDecrypt and one write; a null from
     * aesDecrypt makes write throw, so null is returned.
     */
    public static String aesDecrypt(String inFileName, String outFileName, String sKey, byte[] iv){
        RandomAccessFile srcFile = null;
        RandomAccessFile dstFile = null;
        try {
            srcFile = new RandomAccessFile(new File(inFileName), FILE_TYPE_R);
            dstFile = new RandomAccessFile(new File(outFileName), FILE_TYPE_RW);
            dstFile.setLength(0);
            byte[] buff = null;
            buff = new byte[(int) srcFile.length()];
            srcFile.read(buff);
            byte[] dataByte = aesDecrypt(buff, sKey, iv);
            dstFile.write(dataByte);
        } catch (Exception e) {
        	outFileName = null;
        } finally {
            try {
                if (srcFile != null)
                    srcFile.close();
                if (dstFile != null)
                    dstFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outFileName;
    }
    
    /**
     * Whole-file encryption returned in memory; null when opening or reading fails or aesEncrypt
     * rejects the key or IV.
     */
    public static byte[] aesEncrypt(String inFileName, String sKey, byte[] iv){
        RandomAccessFile srcFile = null;
        byte[] dataByte = null;
        try {
            srcFile = new RandomAccessFile(new File(inFileName), FILE_TYPE_R);
            byte[] buff = null;
            buff = new byte[(int) srcFile.length()];
            srcFile.read(buff);
            dataByte = aesEncrypt(buff, sKey, iv);
        } catch (Exception e) {
        } finally {
            if (srcFile != null)
                try {
                    srcFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return dataByte;
    }
    
    /**
     * Whole-file decryption returned in memory, reversing the overload above given the same key
     * and IV.
     */
    public static byte[] aesDecrypt(String inFileName, String sKey, byte[] iv){
        RandomAccessFile srcFile = null;
        byte[] dataByte = null;
        try {
            srcFile = new RandomAccessFile(new File(inFileName), FILE_TYPE_R);
            byte[] buff = null;
            buff = new byte[(int) srcFile.length()];
            srcFile.read(buff);
            dataByte = aesDecrypt(buff, sKey, iv);
        } catch (Exception e) {
        } finally {
            if (srcFile != null)
                try {
                    srcFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return dataByte;
    }
    
    /**
     * Decrypts the whole file as one piece, with the same steps as aesDecrypt(inFileName, sKey,
     * iv) and no head and tail split.
     */
    public static byte[] aesDecryptHead(String inFileName, String sKey, byte[] iv){
        RandomAccessFile srcFile = null;
        byte[] dataByte = null;
        try {
            srcFile = new RandomAccessFile(new File(inFileName), FILE_TYPE_R);
            byte[] buff = null;
            buff = new byte[(int) srcFile.length()];
            srcFile.read(buff);
            dataByte = aesDecrypt(buff, sKey, iv);
        } catch (Exception e) {
        } finally {
            if (srcFile != null)
                try {
                    srcFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return dataByte;
    }

	//计算MD5
	public static String md5sum(byte[] input) {
		// Hashes the whole array; a null input throws rather than returning null. BigInteger with
		// signum 1 reads the 16-byte digest as unsigned, and toString(16) drops leading zero
		// digits. The loop restores 32 lowercase hex characters: a digest starting 00 1f gives 30
		// characters, so two zeros are prepended.
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance(MD5);  
			messageDigest.update(input, 0, input.length);  
			BigInteger bi = new BigInteger(1,messageDigest.digest());
			StringBuffer sb = new StringBuffer(bi.toString(16));
			while (sb.length() < 32) {
				sb.insert(0, ZERO);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

    //计算MD5
    public static String md5sum(String input) {
        // Uses the platform default charset, so non-ASCII text can hash differently across
        // platforms.
        return md5sum(input.getBytes());
    }

	//bytes转16进制字符串
	public static String byteArrayToHexString(byte[] src) {
		StringBuffer stringBuffer = new StringBuffer();
		// Masking with 0xFF gives the unsigned value 0 to 255, written as two lowercase hex
		// digits: -1 becomes ff and 10 becomes 0a.
		for (int i = 0; i < src.length; i++) {
			if ((src[i] & 0xFF) < 16){//小于0F的数需要在前面补0
				stringBuffer.append("0");
			}
			stringBuffer.append(Long.toString(src[i] & 0xFF, 16));
		}
		return stringBuffer.toString();
	}
	
    //16进制字符串转bytes
    public static final byte[] hexStringToByteArray(String hexString){
		byte[] bytes = new byte[hexString.length() / 2];
		int index = 0;
		for (int i = 0; i < hexString.length(); i += 2) {
			bytes[index] = (byte) (Character.digit(hexString.charAt(i), 16) << 4);
			bytes[index] +=(byte) Character.digit(hexString.charAt(i + 1), 16);
			index++;
		}
		return bytes;
    }

	//urlencode
    public static String urlencode(String string) {
    	// URLEncoder writes spaces as +, leaves * unescaped and escapes ~ as %7E; the replacements
    	// turn these into %20, %2A and a literal ~. A literal + in the input is already %2B, so
    	// the first replace touches only spaces.
    	try {
			return URLEncoder.encode(string, "utf-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
    }

    //urldecode
    public static String urldecode(String string) {
    	// URLDecoder also turns + into a space, so both urlencode output and form-style input
    	// decode.
    	try {
			return URLDecoder.decode(string, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
    }
}
