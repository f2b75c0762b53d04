package net.calmera.bookend.sdk.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.calmera.bookend.sdk.util.CryptUtil;
import net.calmera.bookend.sdk.util.Util;

/**
 * Link ticket (types 22-25, 32, 33, 50, 51): UTF-8 text lines "name=value" with "ContentsID=&lt;id&gt;" and
 * "URL=&lt;url&gt;" (other lines are ignored). In the encrypted kinds (23, 25, 33, 51) the URL value is Base64 of
 * AES/CBC/PKCS5Padding with a zero IV under the 16-byte key; the contents ID stays in clear.
 */
public class LinkFile {

    /**
     * Reads the ticket as it is (the URL of an encrypted ticket stays encrypted).
     */
    public static LinkFileData getFileData(File file) throws IOException, InvalidFileFormatException {
        String contentsID = null;
        String url = null;

        InputStream in = new FileInputStream(file);
        String text;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                bout.write(buf, 0, len);
            }
            text = bout.toString("UTF-8");
        } finally {
            in.close();
        }

        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (name.equals("ContentsID")) {
                contentsID = value;
            } else if (name.equals("URL")) {
                url = value;
            }
        }

        if ((contentsID == null) || (url == null)) {
            throw new InvalidFileFormatException("not a link ticket: " + file.getName());
        }
        return new LinkFileData(contentsID, url);
    }

    /**
     * Reads an encrypted ticket and decrypts its URL with key (16 bytes).
     */
    public static LinkFileData getFileDataWithDecrypt(File file, byte[] key) throws Exception {
        LinkFileData data = getFileData(file);

        ByteArrayOutputStream url = new ByteArrayOutputStream();
        CryptUtil.decryptStreamByAES_CBC(key, new byte[16],
                new ByteArrayInputStream(Util.base64dec(data.get_url())), url, CryptUtil.DEFAULT_BUFF_SIZE);
        return new LinkFileData(data.get_contentsID(), url.toString("UTF-8"));
    }
}
