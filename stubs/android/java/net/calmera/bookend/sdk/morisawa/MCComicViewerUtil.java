/*
 * Stand-in for the comic viewer wrapper of an outside viewer SDK that this build's flavour
 * (excludeMCViewer) leaves out: the viewer is not available, so showViewer throws, and there is
 * never a log or annotation of it to send.
 */
package net.calmera.bookend.sdk.morisawa;

import android.app.Activity;

import java.io.IOException;

public class MCComicViewerUtil {

    private static final MCComicViewerUtil instance = new MCComicViewerUtil();

    public static MCComicViewerUtil getInstance() {
        return instance;
    }

    public void initialize(Activity activity) {
    }

    public void showViewer(String path, String contents_id, String download_id, boolean online, boolean trial) throws IOException {
        throw new IOException("the comic viewer is not available in this build");
    }

    public void getLogAndSend(boolean online) {
    }

    public void saveAnnotationAndSend(boolean online) {
    }
}
