/*
 * Small stream helper that reads an InputStream fully into memory and returns it as text.
 */
package com.fenbezo.audioviewer.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommonUtil {

    /** Reads the stream to its end as UTF-8 text. */
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        // Decoding once at the end keeps intact any multi-byte UTF-8 character that is split
        // across two 4096-byte reads.
        return out.toString("UTF-8");
    }
}
