/*
 * Ends a content-viewing session and flushes what the session produced. exec checks the parameter
 * and SDK initialisation, removes leftover decrypted files, and clears the viewing flag held in
 * the shared AppSetting singleton. It may then queue a screenshot notice, send reading logs and
 * annotations in the way that fits the content's file type, and finally offer a web-site dialog
 * when a sales-navigation record exists for the download. Each log or annotation step swallows its
 * own errors, so one failed send does not stop the next one or the dialog.
 */
package net.calmera.bookend.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.calmera.bookend.sdk.ContentType;
import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.param.StopViewContentParam;
import net.calmera.bookend.sdk.db.table.NaviSalesRecord;
import net.calmera.bookend.sdk.db.table.NaviSalesTable;
import net.calmera.bookend.sdk.dialog.NavigateWebSiteDialog;
import net.calmera.bookend.sdk.morisawa.MCComicViewerUtil;
import net.calmera.bookend.sdk.morisawa.MCMagazineViewerUtil;
import net.calmera.bookend.sdk.util.AnnotUtil;
import net.calmera.bookend.sdk.util.DecryptFileUtil;
import net.calmera.bookend.sdk.util.FileUtil;
import net.calmera.bookend.sdk.util.NetworkUtil;
import net.calmera.bookend.sdk.util.ReadingLogUtil;
import net.calmera.bookend.sdk.util.Util;
import net.calmera.bookendlib.Logput;

/**
 * コンテンツ閲覧終了のAPI
 */
public class BookendStopViewContentImpl {

    // Public メソッド定義

    /**
     * コンテンツ閲覧を終了する
     *
     * @param param StopViewContentParam パラメーター
     * @throws BookendException 例外
     */
    public static void exec(final StopViewContentParam param) throws BookendException {
        // The parameter is checked before SDK initialisation, so a null param or activity is
        // reported with code 2 even when the SDK is not initialised.
        try {
            checkParameter(param);

            ApiCommon.checkInitSDK();

            // 残っている復号ファイルの削除
            DecryptFileUtil.deleteRemainingDecryptedFiles();

            final AppSetting setting = AppSetting.getInstance();

            // A stop without an active session, including a second stop after a successful one,
            // fails here with code 100 before any state changes.
            if (!setting.view_content_info.viewing) {
                throw new BookendException(100, "");
            }

            // The flag is cleared before sending and before the dialog. If one of those later
            // steps throws, the session still counts as ended and a retry fails with code 100.
            setting.view_content_info.viewing = false;

            // The screenshot flag is reset here, so the notice is queued only once per session.
            if (setting.delete_screen_shot) {
                setting.delete_screen_shot = false;
                showToastForScreenShot(param.activity);
            }

            sendAnnotAndReadingLog();

            // content_info is not cleared by this method, so it still describes the content that
            // was just closed.
            showNavigateDialog(param.activity, setting.view_content_info.content_info);

        } catch (BookendException e) {
            // BookendException is rethrown unchanged so its code reaches the caller. Any other
            // exception is wrapped with code 1.
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }

    // Private メソッド定義

    private static void checkParameter(final StopViewContentParam param) throws BookendException {
        if (param == null) {
            throw new BookendException(2, "Parameter error: param is required.");
        }
        if (param.activity == null) {
            throw new BookendException(2, "Parameter error: param.activity is required.");
        }
    }

    private static void showToastForScreenShot(final Activity activity) {
        // The toast is posted to the activity's main looper, so exec may be called from a thread
        // other than the UI thread. The toast appears asynchronously, possibly after exec has
        // returned.
        Handler handler = new Handler(activity.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, activity.getString(R.string.be_delete_capture), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void sendAnnotAndReadingLog() {
        final AppSetting setting = AppSetting.getInstance();
        ContentInfo info = setting.view_content_info.content_info;
        // Connectivity is read once, and every send below uses that one value.
        boolean isConnected = NetworkUtil.isConnected(setting.app_context);

        // ファイル種別ごとに閲覧ログと注釈を送信する
        switch (info.file_type) {
            // Each send step has its own try block, so a failed log send still lets annotations go
            // out. File types not listed fall to default, which sends nothing.
            case ContentType.EPUB_INT:
            case ContentType.KREPUB_INT:
            case ContentType.EPUBS_INT:
            case ContentType.KREPUBS_INT: {
                // EPUB閲覧
                try {
                    sendLogForEPUBViewer(
                            setting.app_context,
                            info.contents_id, isConnected);
                } catch (Throwable e) {
                    Logput.e("Ignore error", e);
                }

                try {
                    // The annotation record is updated locally whatever the connectivity. The
                    // server send runs only when online.
                    AnnotUtil.createOrUpdateAnnotationRecordToUpdated(
                            info.download_id);
                    if (isConnected) {
                        AnnotUtil.sendAnnotationDataToServer();
                    }
                } catch (Throwable e) {
                    Logput.e("Ignore error", e);
                }
            }
            break;
            case ContentType.PDF_INT:
            case ContentType.KRPDF_INT:
            case ContentType.KRPDFX_INT: {
                int type = ApiCommon.getViewerType(info);
                // Only viewer type 1 sends anything for PDF types. Any other viewer type leaves
                // this case without sending logs or annotations.
                if (type == 1) {
                    // 独自のPDFビューワー閲覧
                    try {
                        sendLogForBookendPDFViewer(
                                setting.app_context,
                                info.contents_id, isConnected);
                    } catch (Throwable e) {
                        Logput.e("Ignore error", e);
                    }

                    try {
                        // The annotation send runs on the shared thread pool. The surrounding
                        // catch only covers starting the task, not failures inside it.
                        new SendAnnotationDataAsyncTask(info, null).
                                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Throwable e) {
                        Logput.e("Ignore error", e);
                    }
                }
            }
            break;
            case ContentType.MCMAGAZINE_INT:
            case ContentType.MCMS_INT:
            case ContentType.KRMCMS_INT: {
                // 雑誌ビューア閲覧
                try {
                    MCMagazineViewerUtil.getLogAndSend(isConnected);
                } catch (Throwable e) {
                    Logput.e("Ignore error", e);
                }

                try {
                    MCMagazineViewerUtil.saveAnnotationAndSend(isConnected);
                } catch (Throwable e) {
                    Logput.e("Ignore error", e);
                }
            }
            break;
            case ContentType.MCCOMIC_INT:
            case ContentType.EPUBXFS_INT:
            case ContentType.KREPUBXFS_INT: {
                // コミックビューア閲覧
                try {
                    // The comic viewer helper is a singleton, so its log and annotation calls act
                    // on the same instance.
                    MCComicViewerUtil.getInstance().getLogAndSend(isConnected);
                } catch (Throwable e) {
                    Logput.e("Ignore error", e);
                }

                try {
                    MCComicViewerUtil.getInstance().saveAnnotationAndSend(isConnected);
                } catch (Throwable e) {
                    Logput.e("Ignore error", e);
                }
            }
            break;
            default:
                break;
        }

    }

    private static void sendLogForBookendPDFViewer(final Context context,
                                                   final String contentsID,
                                                   final boolean isConnected) throws IOException {
        File log = ReadingLogUtil.getTempFileForBookendPDFViewer(false);
        sendLog(context, contentsID, isConnected, log);
    }

    private static void sendLogForEPUBViewer(final Context context,
                                             final String contentsID,
                                             final boolean isConnected) throws IOException {
        File log = ReadingLogUtil.getTempFileForReadingLog();
        sendLog(context, contentsID, isConnected, log);
    }

    /**
     * Both viewer-specific methods share this path; they differ only in which temporary log file
     * they pass in.
     */
    private static void sendLog(final Context context,
                                final String contentsID,
                                final boolean isConnected,
                                final File log) throws IOException {
        // When the log function is disabled, the method returns before reading or deleting
        // anything, so the temporary file is left in place.
        if (!ReadingLogUtil.isEnabledLogFunc()) return;

        if (!log.exists()) return;

        byte[] data = FileUtil.readFileData(log);
        Logput.i("log data = " + new String(data, "UTF-8"));
        // The temporary file is deleted as soon as it is read, before the length check. An empty
        // file is therefore also removed, and from here on the data lives only in memory.
        log.delete();

        // An empty log produces no reading-log file.
        if (data.length == 0) return;

        ReadingLogUtil.createReadingLogFileOfBookend(contentsID,"1.0",data);

        // The reading-log file is created whatever the connectivity. Sending only happens when
        // online.
        if (isConnected) {
            ReadingLogUtil.sendReadingLog(context);
        }
    }

    private static void showNavigateDialog(final Activity activity, final ContentInfo info) {
        AppSetting setting = AppSetting.getInstance();

        NaviSalesRecord record = NaviSalesTable.selectByDownloadID(setting.app_context, info.download_id);

        // A download with no sales-navigation record shows no dialog.
        if (record == null) {
            return;
        }

        // The navigation message is stored as a multi-language string, and the text for the
        // current locale is picked from it.
        String naviMessage = Util.getLocaleMessageFromMultiLanguageString(record.getNaviMessage());
        String naviURL = record.getNaviURL();

        NavigateWebSiteDialog dialog = new NavigateWebSiteDialog(
                activity,
                setting.icon_id,
                naviURL,
                naviMessage
        );
        dialog.show();
    }

}
