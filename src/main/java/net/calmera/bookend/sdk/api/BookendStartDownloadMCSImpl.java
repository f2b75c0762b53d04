package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.StartDownloadMCSParam;
import net.calmera.bookend.sdk.db.table.ContentsRecord;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.util.BookendUtil;
import net.calmera.bookend.sdk.util.CallbackUtil;

/**
 * Downloads a streaming content (types 22-25) for reading offline. Only the outside viewer SDK
 * behind sdk.morisawa can fetch these, and this build's flavour (excludeMCViewer) leaves it out,
 * so after the usual checks the call ends with an error: code 101 where the type is not supported
 * at all (API 30 and up), else code 106, the viewer is not available. Errors also go to the
 * callback (status 4), as in the other download operations.
 */
public class BookendStartDownloadMCSImpl {
    private static void checkParameter(StartDownloadMCSParam param) throws BookendException {
        if (param == null)
            throw new BookendException(2, "Parameter error: param is required.");
        if (param.download_id == null)
            throw new BookendException(2, "Parameter error: download_id is required.");
    }

    public static void exec(StartDownloadMCSParam param) throws BookendException {
        try {
            checkParameter(param);
            CallbackUtil.callPreExec(param.callback_info, "init");
            ApiCommon.checkInitSDK();
            ApiCommon.checkOnline();

            AppSetting appSetting = AppSetting.getInstance();
            ContentsRecord record = ContentsTable.selectByDownloadID(appSetting.app_context, param.download_id);
            if (record == null)
                throw new BookendException(100, "Specified 'download_id' does not exist.");
            int type = record.getTypeByInt();
            if (type < 22 || type > 25 || !BookendUtil.isSupportedContentType(type))
                throw new BookendException(101, appSetting.app_context.getString(R.string.be_unsupported_file_type));
            // BuildConfig.FLAVOR is excludeMCViewer: the viewer SDK that would fetch it is not here.
            throw new BookendException(106, "the streaming viewer is not available in this build.");
        } catch (BookendException e) {
            if (param != null)
                CallbackUtil.callFinishError(param.callback_info, e.getMessage());
            throw e;
        } catch (Exception e) {
            CallbackUtil.callFinishError(param.callback_info, e.getMessage());
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }
}
