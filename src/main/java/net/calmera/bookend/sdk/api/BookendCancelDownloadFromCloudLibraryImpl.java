package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.api.param.CancelDownloadFromCloudLibraryParam;

/**
 * Asks the running transfers of a download ID (content and thumbnail) to stop; the download then
 * ends with CancelException, reported as code 5. Nothing running is not an error.
 */
public class BookendCancelDownloadFromCloudLibraryImpl {
    public static void exec(CancelDownloadFromCloudLibraryParam param) throws BookendException {
        try {
            if (param == null)
                throw new BookendException(2, "Parameter error: param is required.");
            if (param.download_id == null)
                throw new BookendException(2, "Parameter error: download_id is required.");
            ApiCommon.checkInitSDK();

            for (DownloadManager.DataType type : DownloadManager.DataType.values()) {
                DownloadManager.Data data = DownloadManager.getInstance().getData(type, param.download_id);
                if (data != null) {
                    data.httpRequest.setCancelReceive(true);
                }
            }
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }
}
