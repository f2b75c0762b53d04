package net.calmera.bookend.sdk.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Protected package (types 7, 9 and 14): a zip file (the EPUB, or the audio book package) that carries its
 * contents ID in clear, as the UTF-8 text of the entry META-INF/contents_id (surrounding white space ignored),
 * so that the ID is read without the key.
 */
public class KREpubFile {

    public static final String CONTENTS_ID_ENTRY = "META-INF/contents_id";

    public static String getContentsID(File file) throws IOException, InvalidFileFormatException {
        ZipFile zip;
        try {
            zip = new ZipFile(file);
        } catch (ZipException e) {
            throw new InvalidFileFormatException("not a zip package: " + file.getName());
        }
        try {
            ZipEntry entry = zip.getEntry(CONTENTS_ID_ENTRY);
            if (entry == null) {
                throw new InvalidFileFormatException("no " + CONTENTS_ID_ENTRY + " in " + file.getName());
            }
            InputStream in = zip.getInputStream(entry);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int len;
            while ((len = in.read(buf)) > 0) {
                bout.write(buf, 0, len);
            }
            in.close();
            return bout.toString("UTF-8").trim();
        } finally {
            zip.close();
        }
    }
}
