/*
 * Downloads a thumbnail in a fixed order. It looks up the content record, returns early when no
 * overwrite is needed, requires a connection, then downloads into a newly created file through the
 * shared cloud-library download routine. After that the record is re-read and its thumbnail path
 * replaced, and the old file is removed. The completed flag and the finally block remove the new
 * file whenever any step fails or the download is cancelled.
 */
package net.calmera.bookend.sdk.api;

import java.io.File;

import net.calmera.bookend.sdk.CancelException;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.DownloadThumbnailParam;
import net.calmera.bookend.sdk.db.table.ContentsRecord;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.server.BookendServerRequest;
import net.calmera.bookend.sdk.util.BookendUtil;
import net.calmera.bookend.sdk.util.FileUtil;

/**
 * Downloads the thumbnail of a cloud library content and stores its path. With overwrite 0 an
 * existing thumbnail is kept. An unknown download ID is code 101, a cancel code 5.
 */
public class BookendDownloadThumbnailImpl {
    private static void checkParameter(DownloadThumbnailParam param) throws BookendException {
        if (param == null)
            throw new BookendException(2, "Parameter error: param is required.");
        if (param.download_id == null)
            throw new BookendException(2, "Parameter error: download_id is required.");
    }

    public static void exec(DownloadThumbnailParam param) throws BookendException {
        // Declared outside the try so the finally block can delete a partial or unused file.
        File file = null;
        boolean completed = false;
        try {
            checkParameter(param);
            ApiCommon.checkInitSDK();

            AppSetting appSetting = AppSetting.getInstance();
            ContentsRecord record = ContentsTable.selectByDownloadID(appSetting.app_context, param.download_id);
            if (record == null)
                throw new BookendException(101, "Specified 'download_id' does not exist.");
            // This check comes before checkOnline, so an existing thumbnail is accepted offline;
            // any nonzero overwrite forces a fresh download.
            if (param.overwrite == 0 && FileUtil.isExist(record.getThumb_path()))
                return;
            ApiCommon.checkOnline();

            ApiCommon.getS3Info();
            file = BookendUtil.createNewThumbnailFile(appSetting.app_context, record.getTypeByInt());
            BookendStartDownloadFromCloudLibrary.download(param.download_id, DownloadManager.DataType.THUMBNAIL_FILE,
                    ApiCommon.getThumbnailDownloadURL(record), file,
                    BookendServerRequest.createHttpRequestSetting(appSetting.network_setting), null, 0, 100);

            // The download may take a while: re-read the record so that only the path changes.
            record = ContentsTable.selectByDownloadID(appSetting.app_context, param.download_id);
            // The old thumbnail is deleted only after the new one has arrived, so a failed
            // download leaves it in place.
            if (FileUtil.isExist(record.getThumb_path()))
                new File(record.getThumb_path()).delete();
            record.setThumb_path(file.getAbsolutePath());
            ContentsTable.update(appSetting.app_context, record);
            // Set after the database update, so a failed update still deletes the new file.
            completed = true;
        } catch (CancelException e) {
            // A cancel becomes code 5 with an empty message.
            throw new BookendException(5, "", e);
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        } finally {
            if (!completed && file != null)
                file.delete();
        }
    }
}
