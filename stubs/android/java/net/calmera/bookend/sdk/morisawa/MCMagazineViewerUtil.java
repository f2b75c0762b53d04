/*
 * Stand-in for the magazine viewer wrapper of an outside viewer SDK that this build's flavour
 * (excludeMCViewer) leaves out: the viewer is not available, so showViewer throws, and there is
 * never a log or annotation of it to send.
 */
package net.calmera.bookend.sdk.morisawa;

import android.app.Activity;

import java.io.IOException;

public class MCMagazineViewerUtil {

    public static void initialize(Activity activity) {
    }

    public static void showViewer(String path, String contents_id, String download_id, boolean online, boolean trial) throws IOException {
        throw new IOException("the magazine viewer is not available in this build");
    }

    public static void getLogAndSend(boolean online) {
    }

    public static void saveAnnotationAndSend(boolean online) {
    }
}
