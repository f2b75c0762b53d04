package com.fenbezo.audioviewer.decryption;

import android.content.Context;
import android.util.Xml;

import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decrypts the files of an audio book and reads its package (OPF) and playlist (M3U).
 * Each file of the book is encrypted whole with AES/CBC/PKCS5Padding and a zero IV; the key is
 * the licence key text (Base16) as AES.java takes it, i.e. its characters are the key bytes
 * (32 characters for the Base16 text of a 16-byte key).
 */
public class DecryptManager {
    private static final byte[] IV = new byte[16];

    /** Page file names in reading (spine) order. */
    public List<String> pageFiles = new ArrayList<String>();
    public List<MusicItem> music_list = new ArrayList<MusicItem>();
    public static String book_title;

    /** Decrypts srcPath into dstPath, making dstPath's folders. */
    public static void decryptData(String srcPath, String dstPath, String key) throws Exception {
        byte[] data = AES.aesDecrypt(srcPath, key, IV);
        if (data == null) {
            throw new IOException("Cannot decrypt " + srcPath);
        }
        File dst = new File(dstPath);
        dst.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(dst);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** Decrypts the audio file of playlist entry index; true when its decrypted copy is made. */
    public boolean decryptMusic(int index, String key) {
        MusicItem item = music_list.get(index);
        try {
            decryptData(item.getLink(), item.getLinkDecypt(), key);
            item.setDecypt(true);
            return true;
        } catch (Exception e) {
            Logput.e("decryptMusic " + index, e);
            return false;
        }
    }

    /**
     * Adds the entries of an M3U playlist to music_list. "#EXTINF:seconds,Singer - Title" names the
     * entry on the next line; an entry without it is titled by its file name.
     */
    public void getM3U(String m3uPath) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(m3uPath), "UTF-8"));
            try {
                String info = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        info = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String title = line.substring(line.lastIndexOf('/') + 1);
                        String singer = "";
                        if (info != null) {
                            int sep = info.indexOf(" - ");
                            title = sep < 0 ? info : info.substring(sep + 3);
                            singer = sep < 0 ? "" : info.substring(0, sep);
                        }
                        music_list.add(new MusicItem(title, singer, line));
                        info = null;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            Logput.e("getM3U " + m3uPath, e);
        }
    }

    /** Reads the title and the spine's page file names (into pageFiles) from the OPF file. */
    public void parse(Context context, String opfPath) {
        Map<String, String> hrefs = new HashMap<String, String>();
        List<String> spine = new ArrayList<String>();
        String title = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            FileInputStream in = new FileInputStream(opfPath);
            try {
                parser.setInput(in, null);
                for (int evt = parser.getEventType(); evt != XmlPullParser.END_DOCUMENT; evt = parser.next()) {
                    if (evt != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    name = name.substring(name.indexOf(':') + 1);
                    if (name.equals("title") && title == null) {
                        title = parser.nextText().trim();
                    } else if (name.equals("item")) {
                        hrefs.put(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "href"));
                    } else if (name.equals("itemref")) {
                        spine.add(parser.getAttributeValue(null, "idref"));
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logput.e("parse " + opfPath, e);
        }
        book_title = title;
        for (String id : spine) {
            String href = hrefs.get(id);
            if (href != null) {
                pageFiles.add(href.substring(href.lastIndexOf('/') + 1));
            }
        }
    }
}
