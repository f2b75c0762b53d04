/*
 * Removes a content in one of two ways. exec validates the edit type, confirms the download ID
 * exists, then hands off either to the bookshelf removal or to the cloud-library deletion in
 * ApiCommon.
 */
package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.EditContentParam;
import net.calmera.bookend.sdk.db.table.ContentsTable;

/**
 * edit_type 1 puts a content back from the bookshelf (its files go, the record and its licence
 * stay, and the shared device is given back); edit_type 2 deletes it from the cloud library.
 */
public class BookendEditContentImpl {
    private static void checkParameter(EditContentParam param) throws BookendException {
        if (param == null)
            throw new BookendException(2, "Parameter error: param is required.");
        // Only the two delete types are accepted; any other value is code 2.
        if (param.edit_type != EditContentParam.EDIT_TYPE_DELETE_FROM_BOOKSHELF
                && param.edit_type != EditContentParam.EDIT_TYPE_DELETE_FROM_CLOUD_LIBRARY)
            throw new BookendException(2, "Parameter error: invalid edit_type value.");
        if (param.download_id == null)
            throw new BookendException(2, "Parameter error: download_id is required.");
    }

    public static void exec(EditContentParam param) throws BookendException {
        try {
            checkParameter(param);
            ApiCommon.checkInitSDK();

            // The ID is checked before either branch, so an unknown ID always gives code 101
            // rather than whatever the delete helpers would do.
            if (ContentsTable.selectByDownloadID(AppSetting.getInstance().app_context, param.download_id) == null)
                throw new BookendException(101, "Specified 'download_id' does not exist.");

            if (param.edit_type == EditContentParam.EDIT_TYPE_DELETE_FROM_BOOKSHELF) {
                // Bookshelf removal needs no connection and works offline.
                ApiCommon.deleteContentFromBookshelf(param.download_id, true);
            } else {
                // Cloud deletion requires a connection first, so when offline nothing is deleted
                // and the checkOnline error is thrown.
                ApiCommon.checkOnline();
                ApiCommon.deleteContentFromCloudLibrary(param.download_id);
            }
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }
}
