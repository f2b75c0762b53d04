package com.fenbezo.audioviewer.decryption;

import java.io.File;
import java.util.List;

/**
 * File listings of an extracted book. deleteDirectory(File) is the SDK's
 * net.calmera.bookend.sdk.util.FileUtil.deleteDirectory, inherited.
 */
public class FileUtil extends net.calmera.bookend.sdk.util.FileUtil {

    /** Audio is MPEG audio: the player decodes it with the MP3 decoder. */
    private static boolean isAudio(String path) {
        return path.toLowerCase().endsWith(".mp3");
    }

    /** Adds the absolute paths of all files under dir, except audio files, to list. */
    public static void getListFileExceptAudio(String dir, List<String> list) {
        listFiles(new File(dir), list, false, null);
    }

    /** Adds the absolute paths of all audio files under dir to list. */
    public static void getListFileAudio(String dir, List<String> list) {
        listFiles(new File(dir), list, true, null);
    }

    /** Adds the absolute paths of all .krepub files under dir to list. */
    public static void getListFileKREPUB(String dir, List<String> list) {
        listFiles(new File(dir), list, false, ".krepub");
    }

    private static void listFiles(File dir, List<String> list, boolean audio, String ext) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String path = f.getAbsolutePath();
            if (f.isDirectory()) {
                listFiles(f, list, audio, ext);
            } else if (ext != null ? path.toLowerCase().endsWith(ext) : isAudio(path) == audio) {
                list.add(path);
            }
        }
    }
}
