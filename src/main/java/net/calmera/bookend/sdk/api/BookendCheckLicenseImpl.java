package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.api.data.CheckLicenseResult;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.util.BookendUtil;
import net.calmera.bookend.sdk.util.FileUtil;

/**
 * Runs the licence checks of StartViewContent on a content's stored licence without opening it:
 * each field is 1 when its check passes and 0 when it fails. The shared-device count only
 * matters for a content not yet on this device, as in StartDownloadFromCloudLibrary.
 */
public class BookendCheckLicenseImpl {
    private static void checkParameter(ContentInfo content_info) throws BookendException {
        if (content_info == null)
            throw new BookendException(2, "Parameter error: content_info is required.");
        if (content_info.license == null)
            throw new BookendException(2, "Parameter error: content_info.license is required.");
    }

    public static CheckLicenseResult exec(ContentInfo content_info) throws BookendException {
        try {
            checkParameter(content_info);
            ApiCommon.checkInitSDK();

            CheckLicenseResult result = new CheckLicenseResult();
            result.supported_file_type = toInt(BookendUtil.isSupportedContentType(content_info.file_type));
            result.not_expired = toInt(BookendUtil.checkExpiryDate(content_info.license.expiry_date));
            result.view_counts = toInt(content_info.license.num_of_view.remain != 0);
            result.not_invalid_platform = toInt(BookendUtil.checkInvalidPlatform(content_info.license.invalid_platform));
            result.share_counts = toInt(FileUtil.isExist(content_info.file_path)
                    || content_info.license.num_of_shared.remain != 0);
            return result;
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }

    private static int toInt(boolean b) {
        return b ? 1 : 0;
    }
}
