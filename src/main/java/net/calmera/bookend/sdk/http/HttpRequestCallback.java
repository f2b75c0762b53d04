package net.calmera.bookend.sdk.http;

import net.calmera.bookend.sdk.api.data.DownloadFileInfo;

/**
 * Progress of HttpRequest.downloadToFile, called after each chunk.
 */
public interface HttpRequestCallback {
    void onProcess(int percent, DownloadFileInfo info, String message, Object userData);
}
