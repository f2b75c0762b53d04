package net.calmera.bookend.sdk.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.calmera.bookend.sdk.util.Util;

/**
 * A content file without a header of its own: its contents ID is the lowercase hex MD5 of the whole file.
 */
public class PlainFile {

    public static String getContentsID(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[64 * 1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                md5.update(buf, 0, len);
            }
        } finally {
            in.close();
        }
        return Util.base16enc(md5.digest());
    }
}
