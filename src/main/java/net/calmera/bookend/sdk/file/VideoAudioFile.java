/*
 * Parses a fixed-order binary header from a file or a byte array into instance fields that the
 * getters return. The header is an 8-byte signature that must match one of two known values, one
 * byte each for the encryption and distribution types, two little-endian 32-bit ints for offset
 * and data size, a 32-byte contents ID, and then a counted list of tagged custom fields. Both
 * constructors run readFromStream. A bad signature or an unknown type byte stops it with an
 * exception. isBookendMP4 checks only the first 8 bytes and parses nothing else.
 */
package net.calmera.bookend.sdk.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.calmera.bookend.sdk.util.Util;
import net.calmera.util.ByteUtil;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
// This class reads the header of Video / Audio files.
//
public class VideoAudioFile {
    public enum EncryptType {
        NO_ENCRYPT(1),
        AES_128_CTR(2),
        BIT_INVERT(3);

        private final int value;

        EncryptType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps the stored header byte back to a constant. Any value other than 1, 2 or 3 throws
         * IllegalArgumentException rather than InvalidFileFormatException, and that includes -1
         * from read() at end of stream.
         */
        public static EncryptType typeFromValue(int value) {
            EncryptType result;
            switch (value) {
                case 1:
                    result = EncryptType.NO_ENCRYPT;
                    break;
                case 2:
                    result = EncryptType.AES_128_CTR;
                    break;
                case 3:
                    result = EncryptType.BIT_INVERT;
                    break;
                default:
                    throw new IllegalArgumentException("unknown value: " + value);
            }
            return result;
        }
    }

    public enum DistributionType {
        DOWNLOAD(1),
        PROGRESSIVE(2);

        private final int value;

        private DistributionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Same mapping as EncryptType: only 1 and 2 are accepted, and anything else, including -1
         * at end of stream, throws IllegalArgumentException.
         */
        public static DistributionType typeFromValue(int value) {
            DistributionType result;
            switch (value) {
                case 1:
                    result = DistributionType.DOWNLOAD;
                    break;
                case 2:
                    result = DistributionType.PROGRESSIVE;
                    break;
                default:
                    throw new IllegalArgumentException("unknown value: " + value);
            }
            return result;
        }
    }

    /**
     * Either 8-byte sequence marks a supported file, and isBookendMP4 and readFromStream both
     * accept either one.
     */
    public static byte[] BEMP4_FILE_SIGNATURE = { 75, 82, 77, 69, 101, -25, -67, -63 };
    public static byte[] KRMP4_FILE_SIGNATURE = { 75, 82, 77, 99, 53, -45, 65, -112 };

    private byte[] signature = null;
    private EncryptType encrypt_type = null;
    private DistributionType distribution_type = null;
    /**
     * Header values filled by readFromStream; they keep these defaults until a read gets that far.
     */
    private int offset = 0;
    private int data_size = 0;
    private String contents_id = null;
    /**
     * Set only when a custom field tagged BEIV, in any letter case, is present; otherwise it stays
     * null.
     */
    private byte[] iv = null;

    /**
     * The file stream is closed in finally even when parsing throws.
     */
    public VideoAudioFile(File file) throws IOException, InvalidFileFormatException {
        InputStream in = new FileInputStream(file);
        try {
            readFromStream(in);
        }
        finally {
            in.close();
        }
    }

    /**
     * A ByteArrayInputStream holds no system resource, so it needs no close.
     */
    public VideoAudioFile(byte[] data) throws IOException, InvalidFileFormatException {
        InputStream in = new ByteArrayInputStream(data);
        readFromStream(in);
    }

    /**
     * Returns false for a missing file instead of throwing, then passes the first bytes read to
     * the byte-array check.
     */
    public static boolean isBookendMP4(File file) throws IOException {
        if (! file.exists()) {
            return false;
        }

        byte[] head = new byte[8];
        InputStream in = new FileInputStream(file);
        in.read(head);
        in.close();

        return isBookendMP4(head);
    }

    /**
     * Only the first 8 bytes are compared, so a larger buffer may be passed; anything shorter than
     * 8 bytes is rejected up front.
     */
    public static boolean isBookendMP4(byte[] head) throws IOException {
        if (head.length < 8) {
            return false;
        }

        byte[] signature = ByteUtil.subByteArray(head, 0, 8);

        if (ByteUtil.compareByteArray(signature, BEMP4_FILE_SIGNATURE) ||
                ByteUtil.compareByteArray(signature, KRMP4_FILE_SIGNATURE)) {
            return true;
        }

        return false;
    }

    /**
     * Parses the whole header only to return its contents ID, so it throws the same exceptions as
     * the constructor.
     */
    public static String getContentsID(File file) throws IOException, InvalidFileFormatException {
        VideoAudioFile vaf = new VideoAudioFile(file);
        return vaf.getContents_id();
    }

    public void readFromStream(InputStream in) throws IOException, InvalidFileFormatException {
        byte[] buf2 = new byte[2];
        byte[] buf4 = new byte[4];

        byte[] buf;

        // The signature is checked before anything else is read; the error message carries the
        // read bytes encoded by Util.base16enc.
        signature = new byte[8];
        in.read(signature);
        if (ByteUtil.compareByteArray(signature, BEMP4_FILE_SIGNATURE) ||
                ByteUtil.compareByteArray(signature, KRMP4_FILE_SIGNATURE)) {
            // NOP
        }
        else {
            throw new InvalidFileFormatException("unknown signature: " + Util.base16enc(signature));
        }

        int value;
        // Each type takes one byte; read() returns 0 to 255, or -1 at end of stream, which
        // typeFromValue rejects.
        value = in.read();
        encrypt_type = EncryptType.typeFromValue(value);

        value = in.read();
        distribution_type = DistributionType.typeFromValue(value);

        in.read(buf4);
        // Little-endian: the bytes 10 00 00 00 give an offset of 16.
        offset = ByteBuffer.wrap(buf4).order(ByteOrder.LITTLE_ENDIAN).getInt();

        in.read(buf4);
        data_size = ByteBuffer.wrap(buf4).order(ByteOrder.LITTLE_ENDIAN).getInt();

        // read Contents ID
        buf = new byte[32];
        in.read(buf);
        // The 32 bytes become the ID through the platform default charset; any padding bytes stay
        // in the string.
        contents_id = new String(buf);

        // read custom fields
        in.read(buf2);
        // The field count is a signed 16-bit value, so a count that reads as negative makes the
        // loop run zero times.
        short custom_fields_num = ByteBuffer.wrap(buf2).order(ByteOrder.LITTLE_ENDIAN).getShort();
        for (int i = 0; i < custom_fields_num; i++) {
            in.read(buf4);
            // Each field is a 4-byte tag, a 4-byte little-endian length and then that many data
            // bytes. Unused fields are still read in full so that the stream lines up with the
            // next tag.
            String field = new String(buf4);

            in.read(buf4);
            int fsize = ByteBuffer.wrap(buf4).order(ByteOrder.LITTLE_ENDIAN).getInt();

            if (fsize < 0) {
                throw new InvalidFileFormatException("invalid field size: " + fsize);
            }
            byte[] fdata = readField(in, fsize);

            // Only the BEIV data is kept; a later BEIV field overwrites an earlier one.
            if (field.compareToIgnoreCase("BEIV") == 0) {
                iv = ByteUtil.copyByteArray(fdata);
            }
        }
    }

    /**
     * Reads up to size bytes in 4096-byte chunks, and a stream that ends early returns the shorter
     * array instead of throwing. For example, size 10000 takes reads of 4096, 4096 and 1808 when
     * each read fills its request.
     */
    private static byte[] readField(InputStream in, int size) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int remaining = size;
        while (remaining > 0) {
            int len = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (len == -1) {
                break;
            }
            os.write(chunk, 0, len);
            remaining -= len;
        }
        return os.toByteArray();
    }

    public byte[] getSignature() {
        return signature;
    }

    public EncryptType getEncrypt_type() {
        return encrypt_type;
    }

    public DistributionType getDistribution_type() {
        return distribution_type;
    }

    public int getOffset() {
        return offset;
    }

    public int getData_size() {
        return data_size;
    }

    public String getContents_id() {
        return contents_id;
    }

    public byte[] getIv() {
        return iv;
    }
}
