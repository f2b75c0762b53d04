package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.api.param.CancelDownloadMCSParam;

/**
 * Cancels a streaming-content download. None can run in this build (see StartDownloadMCS), so
 * after the checks there is nothing to stop.
 */
public class BookendCancelDownloadMCSImpl {
    public static void exec(CancelDownloadMCSParam param) throws BookendException {
        if (param == null)
            throw new BookendException(2, "Parameter error: param is required.");
        if (param.download_id == null)
            throw new BookendException(2, "Parameter error: download_id is required.");
        ApiCommon.checkInitSDK();
    }
}
