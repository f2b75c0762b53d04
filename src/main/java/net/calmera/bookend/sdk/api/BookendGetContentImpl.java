/*
 * Looks up a single content. exec validates the lookup type and ID, confirms the record exists,
 * then builds the result with ApiCommon.getContentInfo.
 */
package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.param.GetContentParam;
import net.calmera.bookend.sdk.db.table.ContentsTable;

/**
 * Returns one content by its download ID (type 1). An unknown ID is code 101.
 */
public class BookendGetContentImpl {
    private static void checkParameter(GetContentParam param) throws BookendException {
        if (param == null)
            throw new BookendException(2, "Parameter error: param is required.");
        // Only TYPE_DOWNLOAD_ID is supported; any other type is code 2.
        if (param.type != GetContentParam.TYPE_DOWNLOAD_ID)
            throw new BookendException(2, "Parameter error: invalid type value.");
        if (param.download_id == null)
            throw new BookendException(2, "Parameter error: download_id is required.");
    }

    public static ContentInfo exec(GetContentParam param) throws BookendException {
        try {
            checkParameter(param);
            ApiCommon.checkInitSDK();

            // The record is checked here so that an unknown ID gives code 101 before
            // getContentInfo does any work.
            if (ContentsTable.selectByDownloadID(AppSetting.getInstance().app_context, param.download_id) == null)
                throw new BookendException(101, "Specified 'download_id' does not exist.");
            return ApiCommon.getContentInfo(param.download_id);
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }
}
