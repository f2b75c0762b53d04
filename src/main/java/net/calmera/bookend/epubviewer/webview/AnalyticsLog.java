package net.calmera.bookend.epubviewer.webview;

import java.io.File;
import java.io.IOException;

import net.calmera.bookend.sdk.util.FileUtil;

/**
 * The reading (analytics) log file of the open book; the SDK sends it when the book is closed.
 */
public class AnalyticsLog {

    /** Appends the log text the reader page gave (nothing for an empty one), ending it with a line break. */
    public static void appendLogData(String filePath, String logLine) throws IOException {
        if (logLine == null || logLine.isEmpty() || logLine.equals("null") || logLine.equals("undefined")) {
            return;
        }
        String text = logLine.endsWith("\n") ? logLine : logLine + "\n";
        FileUtil.write(new File(filePath), text.getBytes("UTF-8"), true);
    }
}
