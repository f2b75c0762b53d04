/*
 * Stand-in for the book viewer wrapper of an outside viewer SDK that this build's flavour
 * (excludeMCViewer) leaves out: the viewer is not available, so showViewer throws.
 */
package net.calmera.bookend.sdk.morisawa;

import android.app.Activity;

import java.io.IOException;

public class MCBookViewerUtil {

    public static void showViewer(Activity activity, String path, Boolean auto_columns) throws IOException {
        throw new IOException("the book viewer is not available in this build");
    }
}
