package net.calmera.bookend.sdk.api;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenbezo.audioviewer.PlayerControlActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.calmera.bookend.epubviewer.webview.ViewerActivity;
import net.calmera.bookend.sdk.ContentType;
import net.calmera.bookend.sdk.FilePathManager;
import net.calmera.bookend.sdk.InvalidContentTypeException;
import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.ViewerType;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.param.StartViewContentParam;
import net.calmera.bookend.sdk.asynctask.DownloadContentFromCloudLibraryTask;
import net.calmera.bookend.sdk.db.table.ContentsRecord;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.db.table.NaviSalesRecord;
import net.calmera.bookend.sdk.db.table.NaviSalesTable;
import net.calmera.bookend.sdk.dialog.NavigateWebSiteDialog;
import net.calmera.bookend.sdk.dialog.OpenGooglePlayDialog;
import net.calmera.bookend.sdk.file.LinkFile;
import net.calmera.bookend.sdk.file.LinkFileData;
import net.calmera.bookend.sdk.file.VideoAudioFile;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.mediaplayer.VideoViewActivity;
import net.calmera.bookend.sdk.morisawa.MCBookViewerUtil;
import net.calmera.bookend.sdk.morisawa.MCComicViewerUtil;
import net.calmera.bookend.sdk.morisawa.MCMagazineViewerUtil;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.exception.GetLicenseApiErrorException;
import net.calmera.bookend.sdk.service.ProcessCheckService;
import net.calmera.bookend.sdk.util.AnnotUtil;
import net.calmera.bookend.sdk.util.BookendUtil;
import net.calmera.bookend.sdk.util.CallbackUtil;
import net.calmera.bookend.sdk.util.DateUtil;
import net.calmera.bookend.sdk.util.DecryptFileUtil;
import net.calmera.bookend.sdk.util.FileProviderUtil;
import net.calmera.bookend.sdk.util.FileUtil;
import net.calmera.bookend.sdk.util.NetworkUtil;
import net.calmera.bookend.sdk.util.ReadingLogUtil;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.sdk.util.Util;
import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParserException;

/**
 * All members are static, so the wait flags below are shared by every call; two overlapping exec
 * calls that both reach a dialog or download wait would read and clear the same flags.
 */
public class BookendStartViewContentImpl {
  /**
   * Result of the revision dialog: the positive button sets it true and the negative button sets
   * it false. showNewRevisionDialog reads it once the wait ends.
   */
  private static volatile boolean updateRevision;
  /**
   * Handshake flag between a worker thread and a main-thread callback. The worker sets it true and
   * sleeps while it stays true; a dialog button or the download listener sets it false. It is
   * volatile so the sleeping loop sees that write.
   */
  private static volatile boolean threadSuspended;
  /**
   * Result reported by the download listener. It is reset to null before each download, so a
   * result left from an earlier download cannot be read as the current one.
   */
  private static volatile DownloadContentFromCloudLibraryTask.ResultListener.Type downloadResult;
  /**
   * Message passed by the download listener; it becomes the BookendException message when the
   * result is ERROR.
   */
  private static volatile String downloadErrorMessage;

  /**
   * Values for the "action_type" extra sent to the PDF viewer activity. openByMuPDFViewer picks
   * one from the file type and, for type 10, from whether an encryption key is already stored.
   */
  private static final int ACTION_TYPE_PDF = 1;
  private static final int ACTION_TYPE_DECRYPTED_KRPDF = 2;
  private static final int ACTION_TYPE_KRPDF = 3;
  private static final int ACTION_TYPE_DECRYPTED_KRPDFX = 4;
  private static final int ACTION_TYPE_KRPDFX = 5;

  /**
   * Codes passed as the first argument of BookendException. Other codes appear as literals in this
   * class: 1 for interrupted waits, download errors and wrapped unknown errors, 2 for parameter
   * errors and 5 for a cancelled download.
   */
  static final int EXCEPTION_CONTENT_FILE_IS_NOT_FOUND = 100;
  static final int EXCEPTION_UNSUPPORTED_FILE_TYPE = 101;
  static final int EXCEPTION_CLOCK_UNCORRECT = 102;
  static final int EXCEPTION_LICENSE_EXPIRED = 103;
  static final int EXCEPTION_NO_NUMBER_OF_VIEW = 104;
  static final int EXCEPTION_INVALID_OS = 105;
  static final int EXCEPTION_VIEWER_NOT_INSTALLED = 106;
  static final int EXCEPTION_VIEWER_MUST_UPDATE = 107;
  static final int EXCEPTION_APP_MUST_UPDATE = 108;
  static final int EXCEPTION_LICENSE_EXPIRED_WITH_NAVIGATE = 109;
  static final int EXCEPTION_CONTENT_REVISED = 110;
  static final int EXCEPTION_CONTENT_DELETED = 111;
  static final int EXCEPTION_REQUIRE_PERMISSION = 112;

  /**
   * Only null checks are made here, and both failures use code 2. exec's error handler allows for
   * a null param because this check throws before param is used anywhere else.
   */
  private static void checkParameter(final StartViewContentParam param) throws BookendException {
    if (param == null)
      throw new BookendException(2, "Parameter error: param is required.");

    if (param.content_info == null)
      throw new BookendException(2, "Parameter error: param.content_info is required.");
  }

  /**
   * A file path that is empty is rejected with EXCEPTION_CONTENT_FILE_IS_NOT_FOUND; the file
   * itself is not checked on disk.
   */
  private static void checkContent(final ContentInfo content_info) throws BookendException {
    AppSetting app = AppSetting.getInstance();

    // ファイル存在チェック
    if (StringUtil.isEmpty(content_info.file_path))
      throw new BookendException(EXCEPTION_CONTENT_FILE_IS_NOT_FOUND, "content file is not found.");

    // 対応ファイル種別チェック
    if (BookendUtil.isSupportedContentType(content_info.file_type) == false)
      throw new BookendException(EXCEPTION_UNSUPPORTED_FILE_TYPE, app.app_context.getString(R.string.be_unsupported_file_type));

    // Android 3.0 minimum check
    if ((content_info.file_type == 6) || (content_info.file_type == 7)) {
      // File types 6 and 7 are the types viewContent sends to openByReadiumJSViewer, and they need
      // at least API level 11.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        throw new BookendException(EXCEPTION_UNSUPPORTED_FILE_TYPE, "unsupported file type. this content required Android 3.0 or above.");
    }
  }

  /**
   * File types 1, 2 and 10 are checked by viewer type, and 8 and 9 need the EPUB viewer; other
   * file types pass with no check. Each failure shows the store dialog first and then throws, so
   * the prompt stays on screen while the call fails.
   */
  private static void checkViewer(final Activity activity, final ContentInfo content_info) throws BookendException {
    AppSetting app = AppSetting.getInstance();

    // ビューワインストール有無チェック
    switch (content_info.file_type) {
      case 1:
      case 2:
      case 10: {
        // Only viewer types 0 and 1 are checked; any other viewer type passes this step.
        int viewer_type = ApiCommon.getViewerType(content_info);
        switch (viewer_type) {
          case 0: {
            if (BookendUtil.isViewerInstalled(app.app_context, ViewerType.ADOBE_READER) == false) {
              (new OpenGooglePlayDialog(activity, OpenGooglePlayDialog.DialogType.ADOBE_READER_INSTALL, app.app_name, null)).show();
              throw new BookendException(EXCEPTION_VIEWER_NOT_INSTALLED, "AdobeReader is not installed.");
            }
            break;
          }
          case 1: {
            if (BookendUtil.isViewerInstalled(app.app_context, ViewerType.BOOKEND_PDF_VIEWER) == false) {
              (new OpenGooglePlayDialog(activity, OpenGooglePlayDialog.DialogType.PDF_VIEWER_INSTALL, app.app_name, null)).show();
              throw new BookendException(EXCEPTION_VIEWER_NOT_INSTALLED, "bookend PDF Viewer is not installed.");
            }

            // The PDF viewer must be at least version 84 when custom stamps are enabled and at
            // least 82 otherwise, because openByMuPDFViewer sends stamp extras only in the first
            // case.
            int require_version = (app.pdf_annotation_custom_stamp) ? 84 : 82;
            if (BookendUtil.isRequireViewerUpdate(app.app_context, ViewerType.BOOKEND_PDF_VIEWER, require_version)) {
              (new OpenGooglePlayDialog(activity, OpenGooglePlayDialog.DialogType.PDF_VIEWER_UPDATE, app.app_name, null)).show();
              throw new BookendException(EXCEPTION_VIEWER_MUST_UPDATE, "bookend PDF Viewer is old.");
            }
            break;
          }
        }
        break;
      }
      case 8:
      case 9: {
        if (BookendUtil.isViewerInstalled(app.app_context, ViewerType.EPUB_VIEWER) == false) {
          (new OpenGooglePlayDialog(activity, OpenGooglePlayDialog.DialogType.EPUB_VIEWER_INSTALL, app.app_name, null)).show();
          throw new BookendException(EXCEPTION_VIEWER_NOT_INSTALLED, "ePubViewer is not installed.");
        }
        break;
      }
    }
  }

  /**
   * Shows a non-cancelable dialog on the main thread and blocks the calling thread until a button
   * is pressed. On acceptance it downloads the new revision and returns true. On decline it
   * returns false for ViewableOldRevision, so the old revision is viewed, and throws
   * EXCEPTION_CONTENT_REVISED for NotViewableOldRevision.
   */
  private static boolean showNewRevisionDialog(final Activity activity, final String old_download_id, final String new_content_id, final NewRevisionDialogType dialog_type) throws BookendException, IOException, XmlPullParserException, ApiErrorException, HttpErrorException, InvalidContentTypeException {
    AppSetting app = AppSetting.getInstance();
    Thread.currentThread();

    // 確認ダイアログ表示
    final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

    // The dialog type picks the message and the button labels: yes and no when the old revision
    // may still be viewed, OK and cancel when it may not.
    String message = (dialog_type == NewRevisionDialogType.ViewableOldRevision) ? app.app_context.getString(R.string.be_content_revised1) :
                                                                                  app.app_context.getString(R.string.be_content_revised2);
    String yes_message = (dialog_type == NewRevisionDialogType.ViewableOldRevision) ? app.app_context.getString(R.string.be_yes) :
                                                                                      app.app_context.getString(R.string.be_ok);
    String no_message = (dialog_type == NewRevisionDialogType.ViewableOldRevision) ? app.app_context.getString(R.string.be_no) :
                                                                                     app.app_context.getString(R.string.be_cancel);
    alert.setMessage(message);
    // Each button writes updateRevision before clearing threadSuspended, so the waiting loop never
    // ends before the answer is stored.
    alert.setPositiveButton(yes_message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        BookendStartViewContentImpl.updateRevision = true;
        BookendStartViewContentImpl.threadSuspended = false;
      }
    });
    alert.setNegativeButton(no_message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        BookendStartViewContentImpl.updateRevision = false;
        BookendStartViewContentImpl.threadSuspended = false;
      }
    });
    // The dialog can't be cancelled: a back-press dismissal would run neither button listener,
    // threadSuspended would stay true and the wait would never end.
    alert.setCancelable(false);

    // The dialog is posted to the main looper because dialogs must be shown on the UI thread. If
    // this method ran on the main thread itself, the posted runnable could never run while the
    // loop below sleeps.
    Handler handler = new Handler(activity.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        alert.create().show();
      }
    });

    // wait dialog
    try {
      // The loop polls every 300 ms; an interrupt ends it with code 1.
      threadSuspended = true;
      while (threadSuspended) {
        Thread.sleep(300);
      }
    }
    catch (InterruptedException e) {
      throw new BookendException(1, "wait dialog is interrupted.", e);
    }

    // 新リビジョンのダウンロード
    if (updateRevision) {
      // Any failure of the download or of the database update is thrown from here and ends exec's
      // sequence.
      downloadRevisedContent(activity, old_download_id, new_content_id);
    }
    else if (dialog_type == NewRevisionDialogType.NotViewableOldRevision) {
      throw new BookendException(EXCEPTION_CONTENT_REVISED, "content revised but viewable.");
    }

    // Reaching this line with false happens only for ViewableOldRevision; the
    // NotViewableOldRevision decline has already thrown.
    return updateRevision;
  }

  /**
   * Points the stored record at the new contents ID, downloads the new revision on a background
   * task and blocks until the task's listener reports. ERROR and CANCEL results become exceptions;
   * any other result lets the caller reload the record.
   */
  private static void downloadRevisedContent(final Activity activity, final String old_download_id, final String new_content_id) throws BookendException, IOException, XmlPullParserException, ApiErrorException, HttpErrorException, InvalidContentTypeException {
    Thread.currentThread();

    // 新リビジョンコンテンツ用に現在のDB情報を更新
    ApiCommon.changeContentsID(old_download_id, new_content_id);
    ApiCommon.updateContentInfo(old_download_id);

    // 前回のダウンロード結果をクリア
    downloadResult = null;
    // Set before the task starts, so a download that reports back at once still ends the wait.
    threadSuspended = true;

    // The task is built and started from the main looper; executeOnExecutor with
    // THREAD_POOL_EXECUTOR runs it in parallel with other AsyncTasks instead of behind them in the
    // serial queue.
    Handler handler = new Handler(activity.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        (new DownloadContentFromCloudLibraryTask(activity, old_download_id, new DownloadContentFromCloudLibraryTask.ResultListener() {
          @Override
          public void onResult(AsyncTask<Integer, Long, Integer> taskObj, DownloadContentFromCloudLibraryTask.ResultListener.Type type, String errorMssage) {
            // The listener stores the type and the message before clearing threadSuspended, so the
            // waiting loop reads both only after they are set.
            BookendStartViewContentImpl.downloadResult = type;
            BookendStartViewContentImpl.downloadErrorMessage = errorMssage;
            BookendStartViewContentImpl.threadSuspended = false;
          }
        })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    });

    // wait download complete
    try {
      // downloadResult is cleared above so a result left over from an earlier run cannot be read
      // here. The loop ends once the listener, having set the result, clears threadSuspended;
      // then ERROR and CANCEL throw and any other result goes on.
      while (threadSuspended) {
        Thread.sleep(300);
      }
      // A null result means the listener reported no type; that case, like any type other than
      // ERROR and CANCEL, lets the method return normally.
      if (downloadResult != null) {
        switch (downloadResult) {
          case ERROR: {
            throw new BookendException(1, downloadErrorMessage);
          }
          case CANCEL: {
            // A cancelled download is reported with code 5 and an empty message.
            throw new BookendException(5, "");
          }
        }
      }
    }
    catch (InterruptedException e) {
      throw new BookendException(1, "wait download is interrupted.", e);
    }
  }

  /**
   * Refreshes the license from the server and copies only the license field into content_info, so
   * the caller's object changes in place. It is skipped for temporary content and when there is no
   * network, and checkLicense then uses the stored license. Server errors that aren't handled
   * below are logged and ignored, so viewing goes on with the stored license.
   */
  private static void updateLicense(final Activity activity, final ContentInfo content_info, final boolean temporary) throws BookendException, IOException, XmlPullParserException, ApiErrorException, HttpErrorException, InvalidContentTypeException {
    AppSetting app = AppSetting.getInstance();

    // 仮閲覧コンテンツはライセンス更新しない
    if (temporary)
      return;

    // ライセンス情報更新
    if (NetworkUtil.isConnected(app.app_context)) {
      try {
        ApiCommon.updateToLatestLicense(content_info.download_id, content_info.contents_id);
        // The record is read again after the update so that the license comes from the database
        // rather than from the API response.
        ContentsRecord record = ContentsTable.selectByDownloadID(app.app_context, content_info.download_id);
        ContentInfo latest_content_info = ApiCommon.getContentInfoFromContentsRecord(record);
        content_info.license = latest_content_info.license;
      }
      catch (GetLicenseApiErrorException e) {
        // Statuses 19001 and 19016 both start the revision dialog, and 19001 is the one that
        // allows the old revision to be viewed if the user declines.
        if ((e.getStatus() == 19001) ||
            (e.getStatus() == 19016)) {
          NewRevisionDialogType dialog_type = (e.getStatus() == 19001) ? NewRevisionDialogType.ViewableOldRevision :
                                                                         NewRevisionDialogType.NotViewableOldRevision;
          boolean result = showNewRevisionDialog(activity, content_info.download_id, e.getResponse().newContentsID, dialog_type);
          // After an accepted revision the file fields are replaced from the new record, and the
          // recursive call fetches the license for the new contents ID. It shows the dialog again
          // only if the server again reports a revision status.
          if (result) {
            ContentsRecord record = ContentsTable.selectByDownloadID(app.app_context, content_info.download_id);
            ContentInfo latest_content_info = ApiCommon.getContentInfoFromContentsRecord(record);

            // コンテンツID、コンテンツ情報を最新版と取り替え
            content_info.contents_id = latest_content_info.contents_id;
            content_info.file_type = latest_content_info.file_type;
            content_info.file_size = latest_content_info.file_size;
            content_info.file_path = latest_content_info.file_path;
            content_info.thumb_path = latest_content_info.thumb_path;
            content_info.viewrType = latest_content_info.viewrType;

            // リビジョン更新後のライセンス更新
            updateLicense(activity, content_info, temporary);
          }
        }
        else if (e.getStatus() == 19015) {
          (new OpenGooglePlayDialog(activity, OpenGooglePlayDialog.DialogType.BOOEKDN_APP_UPDATE, app.app_name, null)).show();
          throw new BookendException(EXCEPTION_APP_MUST_UPDATE, "app must be update.");
        }
        else {
          Logput.i("ignore error", e);
        }
      }
      catch (Exception e) {
        Logput.i("ignore error", e);
      }
    }
  }

  /**
   * Checks run in this order: deletion flag, expiry date, remaining views, platform. The first
   * failure throws, so an item that is both expired and at zero views is reported as expired.
   */
  private static void checkLicense(final Activity activity, final ContentInfo content_info) throws BookendException {
    AppSetting app = AppSetting.getInstance();

    // ライセンス情報チェック
    ContentsRecord record = ContentsTable.selectByDownloadID(app.app_context, content_info.download_id);
    // A record flagged as deleted is removed locally before the error is thrown, so a retry fails
    // later at the empty file path instead of here.
    if (record.getDeleteFlag()) {
      ApiCommon.deleteContentFromCloudLibrary(content_info.download_id, false);
      throw new BookendException(EXCEPTION_CONTENT_DELETED, app.app_context.getString(R.string.be_content_deleted_from_cloud_library));
    }

    if (BookendUtil.checkExpiryDate(content_info.license.expiry_date) == false) {
      // If a navigation record exists for the download, the dialog message is the expiry error, a
      // blank line, then the localized navigation message, and the code is 109 instead of 103.
      NaviSalesRecord salse_record = NaviSalesTable.selectByDownloadID(app.app_context, content_info.download_id);
      if (salse_record != null) {
        String message = app.app_context.getString(R.string.be_expiry_date_error) + "\n\n" + Util.getLocaleMessageFromMultiLanguageString(salse_record.getNaviMessage());
        (new NavigateWebSiteDialog(activity, app.icon_id, salse_record.getNaviURL(), message)).show();
        throw new BookendException(EXCEPTION_LICENSE_EXPIRED_WITH_NAVIGATE, app.app_context.getString(R.string.be_expiry_date_error));
      }
      else {
        throw new BookendException(EXCEPTION_LICENSE_EXPIRED, app.app_context.getString(R.string.be_expiry_date_error));
      }
    }

    // Only a remaining count of exactly zero is rejected; any other value passes this check.
    if (content_info.license.num_of_view.remain == 0) {
      throw new BookendException(EXCEPTION_NO_NUMBER_OF_VIEW, app.app_context.getString(R.string.be_browse_count_error));
    }

    if (BookendUtil.checkInvalidPlatform(content_info.license.invalid_platform) == false) {
      throw new BookendException(EXCEPTION_INVALID_OS, app.app_context.getString(R.string.be_invalid_platform_error));
    }
  }

  /**
   * Copies the content file to a fixed name, "temporary" followed by the extension from
   * FileUtil.getFileExtension, so each temporary view overwrites the previous temporary copy. The
   * copy goes to the DecryptFileUtil location when adobereader is true and to app private storage
   * otherwise; only the private-storage name is saved in Preferences. The path returned is the one
   * the copy was written to.
   */
  private static String copyFileForTemporary(final Context context, final ContentInfo content_info, final boolean adobereader) throws IOException {
    String extension = FileUtil.getFileExtension(content_info.file_path);
    String file_name = "temporary" + extension;

    InputStream in = new FileInputStream(content_info.file_path);
    OutputStream out;
    if (adobereader) {
      out = new FileOutputStream(DecryptFileUtil.getFileForAdobeReader(context, file_name));
    }
    else {
      out = context.openFileOutput(file_name, Context.MODE_PRIVATE);
    }
    // Uses a 1 MiB copy buffer. Both streams are closed whether or not the copy succeeds.
    try {
      Util.copyStream(in, out, 1024 * 1024);
    }
    finally {
      in.close();
      out.close();
    }

    // 仮閲覧用ファイル名保存
    if (adobereader == false) {
      AppSetting app = AppSetting.getInstance();
      Preferences pref = Preferences.getInstance(app.app_context);
      pref.setDecryptedFileName(file_name);
    }

    // context.getFilesDir() plus the name is the file openFileOutput wrote, so the returned path
    // matches the copy in both branches.
    return (adobereader) ? DecryptFileUtil.getFileForAdobeReader(context, file_name).getAbsolutePath() :
                           context.getFilesDir() + "/" + file_name;
  }

  /**
   * Directory form of copyFileForTemporary, used when the content path is a directory. The
   * Preferences entry saved here is an absolute path, whereas copyFileForTemporary saves a bare
   * file name.
   */
  private static String copyDirForTemporary(final Context context, final ContentInfo content_info) throws IOException {
    String extension = FileUtil.getFileExtension(content_info.file_path);
    String file_name = "temporary" + extension;

    File content_dir = new File(content_info.file_path);
    File temporary_dir = context.getDir(file_name, Context.MODE_PRIVATE);
    FileUtil.copyDirectory(content_dir, temporary_dir);

    // 仮閲覧用ファイル名保存
    AppSetting app = AppSetting.getInstance();
    Preferences pref = Preferences.getInstance(app.app_context);
    pref.setDecryptedFileName(temporary_dir.getAbsolutePath());

    return temporary_dir.getAbsolutePath();
  }

  // storage type: 1 = app private storage (file name), otherwise absolute file path
  private static void copyFile(final int src_storage_type, final String src_file, final int dest_storage_type, final String dest_file, final byte[] key) throws IOException {
    Logput.i("copy from: " + src_file + ", to: " + dest_file);

    // On OutOfMemoryError the whole copy restarts with fresh streams and half the buffer: 1048576,
    // then 524288, then 262144 bytes, and so on. Reopening the output truncates the partial file,
    // so a retry starts from an empty destination.
    AppSetting app = AppSetting.getInstance();
    int buffer_size = 1024 * 1024;
    boolean retry = false;

    do {
      InputStream in = null;
      in = (src_storage_type == 1) ? app.app_context.openFileInput(src_file) :
                                     new FileInputStream(src_file);
      in = new BufferedInputStream(in);
      OutputStream out = null;

      try {
        out = (dest_storage_type == 1) ? app.app_context.openFileOutput(dest_file, Context.MODE_PRIVATE) :
                                         new FileOutputStream(dest_file);
        out = new BufferedOutputStream(out);
        // key is passed through to BookendUtil.copyFile along with the buffer size.
        BookendUtil.copyFile(in, out, key, buffer_size);
        retry = false;
      }
      catch (OutOfMemoryError e) {
        Logput.i("##ignore exception", e);
        buffer_size /= 2;
        retry = true;
      }
      finally {
        // The nested finally closes the output even when closing the input throws.
        try {
          in.close();
        }
        finally {
          if (out != null)
            out.close();
        }
      }
    } while (retry);
  }

  /**
   * Handles file types 2 and 10 only; other types pass through unchanged. The first stage, when
   * the record has no encryption key, decrypts with the license key into the viewer's location
   * and, for non-temporary content, re-encrypts that result with a new random 32-byte key stored
   * in the record. Later runs take the second stage and decrypt the stored file with that key. The
   * output name matches getDecryptedContentFilePath and startCaptureBlock.
   */
  private static void decryptContent(final ContentInfo content_info, final boolean temporary) throws Exception {
    AppSetting app = AppSetting.getInstance();

    if ((content_info.file_type == 2) || (content_info.file_type == 10)) {
      int viewer_type = ApiCommon.getViewerType(content_info);
      ContentsRecord content_record = ContentsTable.selectByDownloadID(app.app_context, content_info.download_id);

      // Type 10 with viewer type 1 and a null key is left encrypted; openByMuPDFViewer then passes
      // the original file with ACTION_TYPE_KRPDFX.
      if ((viewer_type == 1) && (content_info.file_type == 10) && (content_record.getEncryption_key() == null)) {
        Logput.v("no decryption.");
        return;
      }

      // The decrypted file is named after the content file plus ".pdf", for example "abc123"
      // becomes "abc123.pdf".
      final String file_name = (new File(content_info.file_path)).getName() + ".pdf";
      if (StringUtil.isEmpty(content_record.getEncryption_key())) {
        Logput.v("decryption first stage.");

        byte[] master_key = Util.base16dec(content_info.license.key, 32);
        File encrypted_file = new File(content_info.file_path);
        FileOutputStream out;
        if (viewer_type == 0) {
          File decrypted_file = DecryptFileUtil.getFileForAdobeReader(app.app_context, file_name);
          out = new FileOutputStream(decrypted_file);
          Logput.i("decrypt from: " + encrypted_file + ", to: " + decrypted_file);
        }
        else {
          out = app.app_context.openFileOutput(file_name, Context.MODE_PRIVATE);
          Logput.i("decrypt from: " + encrypted_file + ", to: " + file_name);

          // 仮閲覧用ファイル名の保存
          Preferences pref = Preferences.getInstance(app.app_context);
          pref.setDecryptedFileName(file_name);
        }

        try {
          BookendUtil.decryptPdfFile(content_info.file_type, encrypted_file, master_key, out);
        }
        finally {
          out.close();
        }

        // Temporary content is not re-encrypted and no key is stored, so it never reaches the
        // second stage.
        if (temporary == false) {
          File src_file = new File(content_info.file_path);
          // The re-encrypted data goes to a "~" file first and replaces the content file only once
          // the copy has finished, so a failed copy leaves the original file in place.
          File tmp_file = new File(content_info.file_path + "~");
          byte[] encryption_key = Util.genRandomData(32);
          if (viewer_type == 0) {
            copyFile(2, DecryptFileUtil.getFileForAdobeReader(app.app_context, file_name).getAbsolutePath(),
                     2, tmp_file.getAbsolutePath(), encryption_key);
          }
          else {
            copyFile(1, file_name, 2, tmp_file.getAbsolutePath(), encryption_key);
          }
          FileUtil.renameWithOverWrite(tmp_file, src_file);
          // The new key is stored only after the rename. If anything before this fails, the record
          // keeps an empty key and the next view repeats the first stage.
          content_record.setEncryption_key(Util.base64enc(encryption_key));
          ContentsTable.update(app.app_context, content_record);
        }
      }
      else {
        Logput.v("decryption second stage.");

        // The second stage reads the file path stored in the record rather than
        // content_info.file_path.
        byte[] encryption_key = Util.base64dec(content_record.getEncryption_key());
        if (viewer_type == 0) {
          copyFile(2, content_record.getFile_path(),
                   2, DecryptFileUtil.getFileForAdobeReader(app.app_context, file_name).getAbsolutePath(), encryption_key);
        }
        else {
          copyFile(2, content_record.getFile_path(),
                   1, file_name, encryption_key);

          // 仮閲覧用ファイル名の保存
          Preferences pref = Preferences.getInstance(app.app_context);
          pref.setDecryptedFileName(file_name);
        }
      }
    }
  }

  /**
   * The service gets the decrypted file name for file types 2 and 10, the same name decryptContent
   * wrote, and null for all other types.
   */
  private static void startCaptureBlock(final ContentInfo content_info) throws Exception {
    AppSetting app = AppSetting.getInstance();

    String file_name = null;
    if ((content_info.file_type == 2) || (content_info.file_type == 10)) {
      file_name = (new File(content_info.file_path)).getName() + ".pdf";
    }

    ProcessCheckService.startService(app.app_context, file_name);
  }

  /**
   * Returns the path of an unencrypted copy the viewer can read: a temporary copy for temporary
   * content, a copy in the DecryptFileUtil location for the ADOBE_READER viewer, or the content
   * path itself otherwise.
   */
  private static String getOriginalContentFilePath(final Context context, final ContentInfo content_info, final boolean temporary, final boolean adobereader) throws IOException {
    String file_path = content_info.file_path;

    if (temporary) {
      // 仮閲覧
      file_path = copyFileForTemporary(context, content_info, adobereader);
    }
    else if (adobereader) {
      File content_file = new File(file_path);
      File adobe_reader_file = DecryptFileUtil.getFileForAdobeReader(context, content_file.getName());
      FileUtil.copyFile(content_file, adobe_reader_file);
      file_path = adobe_reader_file.getAbsolutePath();
    }

    return file_path;
  }

  /**
   * Only builds the path decryptContent wrote to; it doesn't check that the file exists.
   */
  private static String getDecryptedContentFilePath(final Context context, final ContentInfo content_info, final boolean adobereader) {
    final String file_name = (new File(content_info.file_path)).getName() + ".pdf";
    String file_path = (adobereader) ? DecryptFileUtil.getFileForAdobeReader(context, file_name).getAbsolutePath() :
                                       context.getFilesDir() + "/" + file_name;
    return file_path;
  }

  private static void sendToAdobeReader(final Context context, final ContentInfo content_info, final boolean temporary) throws IOException {
    String file_path;
    switch (content_info.file_type) {
      case 1: {
        // 非暗号化PDF
        file_path = getOriginalContentFilePath(context, content_info, temporary, true);
        break;
      }
      case 2:
      case 10: {
        // 暗号化PDF
        file_path = getDecryptedContentFilePath(context, content_info, true);
        break;
      }
      default: {
        throw new IllegalArgumentException("invalid content type: " + content_info.file_type);
      }
    }

    if (temporary) {
      ApiCommon.deleteContentFromCloudLibrary(content_info.download_id);
    }

    StrictMode.VmPolicy save_vm_policy = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      save_vm_policy = StrictMode.getVmPolicy();
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
    try {
      // ビューワを起動
      Uri fileUri = Uri.parse("file://" + file_path);
      Logput.i("fileUri = " + fileUri);

      Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
      intent.setClassName("com.adobe.reader", "com.adobe.reader.AdobeReader");
      // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
      // context rather than an activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      context.startActivity(intent);
    } finally {
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (save_vm_policy != null)) {
        StrictMode.setVmPolicy(save_vm_policy);
      }
    }
  }

  /**
   * Picks the file and action type, fetches annotations when online, and starts the PDF viewer
   * activity for result with request code 400. On API 30 and later with viewer version 93 or
   * above, files are passed as content URIs with read and write grants to the viewer package;
   * otherwise absolute paths are passed.
   */
  private static void openByMuPDFViewer(final Context context, final Activity activity, final ContentInfo content_info, final boolean temporary, final int viewer_type) throws IOException, PackageManager.NameNotFoundException {
    AppSetting app = AppSetting.getInstance();
    int be_pdfviewer_version_code = BookendUtil.getAppVersionCode(app.app_context, ViewerType.BOOKEND_PDF_VIEWER);
    String file_path;
    int action_type;
    switch (content_info.file_type) {
      case 1: {
        // 非暗号化PDF
        file_path = getOriginalContentFilePath(context, content_info, temporary, false);
        action_type = ACTION_TYPE_PDF;
        break;
      }
      case 2: {
        // 暗号化PDF
        file_path = getDecryptedContentFilePath(context, content_info, false);
        action_type = ACTION_TYPE_DECRYPTED_KRPDF;
        break;
      }
      case 10: {
        // 暗号化PDFX
        ContentsRecord record = ContentsTable.selectByDownloadID(app.app_context, content_info.download_id);
        if (StringUtil.isEmpty(record.getEncryption_key())) {
          // 暗号化前
          file_path = getOriginalContentFilePath(context, content_info, temporary, false);
          action_type = ACTION_TYPE_KRPDFX;
        }
        else {
          // 暗号化後
          file_path = getDecryptedContentFilePath(context, content_info, false);
          action_type = ACTION_TYPE_DECRYPTED_KRPDFX;
        }
        break;
      }
      default: {
        throw new IllegalArgumentException("invalid content type: " + content_info.file_type);
      }
    }

    if (temporary) {
      ApiCommon.deleteContentFromCloudLibrary(content_info.download_id);
    }

    // Annotation data is fetched only when the network is up; offline, the viewer gets whatever
    // BAFF data is stored locally.
    if (NetworkUtil.isConnected(app.app_context)) {
      AnnotUtil.getAnnotationDataFromServer(content_info.download_id);
    }

    // ビューワを起動
    Uri fileUri = FileProviderUtil.getUriForFile(context, new File(file_path));
    context.grantUriPermission("net.calmera.bookend.bepdfviewer", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    Logput.i("fileUri = " + fileUri);

    Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
    intent.setClassName("net.calmera.bookend.bepdfviewer", "net.calmera.bookend.bepdfviewer.BePDFActivity");
    intent.putExtra("action_type", action_type);
    Logput.i("action_type = " + action_type);
    // The owner_pass extra is the license key decoded by Util.base16dec, the same call
    // decryptContent uses for the master key.
    if (content_info.license.key != null) {
      intent.putExtra("owner_pass", Util.base16dec(content_info.license.key, 32));
    }
    if (content_info.title != null) {
      intent.putExtra("content_title", content_info.title);
      Logput.i("content_title = " + content_info.title);
    }
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && (be_pdfviewer_version_code >= 93)) {
      // BePDF Viewerが対応バージョン以上であればContentProvder対応
      File log_file = new File(ReadingLogUtil.getTempDirForReadingLog(), "bepdfviewer.log");
      Uri logFileUri = FileProviderUtil.getUriForFile(context, log_file);
      context.grantUriPermission("net.calmera.bookend.bepdfviewer", logFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      intent.putExtra("logfile_path", logFileUri.toString());
      Logput.i("logfile_path = " + logFileUri);
    }
    else {
      intent.putExtra("logfile_path", ReadingLogUtil.getTempDirForReadingLog().getAbsolutePath());
      Logput.i("logfile_path = " + ReadingLogUtil.getTempDirForReadingLog().getAbsolutePath());
    }

    /* PDF注釈 */
    boolean has_anotation = ((content_info.annotation & 1) == 1);
    if ((app.pdf_annotation_type == 1) || (has_anotation)) {
      byte[] baff_data = null;
      baff_data = AnnotUtil.readBAFFData(content_info.download_id);

      File baff_file = AnnotUtil.getBAFFFilePathForMuPDFViewer(app.app_context, content_info);
      // The BAFF file is written only when there is stored data; with none, whatever is at that
      // path is left as it is.
      if ((baff_data != null) && (baff_data.length > 0)) {
        FileUtil.write(baff_file, baff_data);
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && be_pdfviewer_version_code >= 93) {
        // BePDF Viewerが対応バージョン以上であればContentProvider対応
        Uri contentFileUri = FileProviderUtil.getUriForFile(context, baff_file);
        context.grantUriPermission("net.calmera.bookend.bepdfviewer", contentFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("baff_path", contentFileUri.toString());
        Logput.i("baff_path = " + contentFileUri);
      } else {
        intent.putExtra("baff_path", AnnotUtil.getBAFFFileDirPath(app.app_context).getAbsolutePath());
        Logput.i("baff_path = " +AnnotUtil.getBAFFFileDirPath(app.app_context).getAbsolutePath());
      }
    }

    /* カスタムスタンプ */
    if (app.pdf_annotation_custom_stamp) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && be_pdfviewer_version_code >= 93) {
        // BePDF Viewerが対応バージョン以上であればContentProvider対応
        List<File> fileList = getAllStampInFolder(FilePathManager.getCustomStampImageDir());
        ArrayList<String> uriShareList = new ArrayList<String>();
        for (int i = 0; i < fileList.size(); i++) {
          File stampFile = fileList.get(i);
          Uri contentFileUri = FileProviderUtil.getUriForFile(context, stampFile);
          context.grantUriPermission("net.calmera.bookend.bepdfviewer", contentFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          uriShareList.add(contentFileUri.toString());
        }
        intent.putStringArrayListExtra("stamp_image_files", uriShareList);
        Logput.i("stamp_image_files = " + uriShareList);
      } else {
        intent.putExtra("stamp_image_dir_path", FilePathManager.getCustomStampImageDir().getAbsolutePath());
        intent.putExtra("stamp_cache_dir_path", FilePathManager.getCustomStampCacheDir().getAbsolutePath());
        Logput.i("stamp_image_dir_path = " + FilePathManager.getCustomStampImageDir());
        Logput.i("stamp_cache_dir_path = " + FilePathManager.getCustomStampCacheDir());
      }
    }

    activity.startActivityForResult(intent, 400);
  }

  /**
   * Looks only for the fixed names ST1.png to ST100.png, in that order; other names are ignored
   * and gaps are skipped, so ST1 and ST3 give a two-item list. A missing folder gives an empty
   * list.
   */
  private static List<File> getAllStampInFolder(File folder){
    List<File> fileList = new ArrayList<File>();
    if(!folder.exists()) {
      return  fileList;
    }
    for (int i=1 ; i <= 100; i++){
      String fileName="ST" + i + ".png";
      File file = new File(folder ,fileName);
      Logput.i("stamp file: " + file);
      if (file.exists()) {
        fileList.add(file);
      }
    }
    return fileList;
  }

  /**
   * Starts the separate EPUB viewer through a custom action and category. Temporary content is
   * copied into app storage and passed to deleteContentFromCloudLibrary before launch. The key
   * sent for encrypted types is the license key decoded with length 16, unlike the 32 used for
   * PDF.
   */
  private static void sendToEpubViewer(final Context context, final ContentInfo content_info, final boolean temporary) throws IOException, InvalidContentTypeException {
    String file_path = content_info.file_path;
    if (temporary) {
      // 仮閲覧
      file_path = copyFileForTemporary(context, content_info, false);
      ApiCommon.deleteContentFromCloudLibrary(content_info.download_id);
    }

    // ビューワを起動
    Intent intent = new Intent("net.calmera.bookend.ACTION_VIEW");
    intent.setClassName("net.calmera.bookend.viewer", "net.calmera.bookend.viewer.BookViewer");
    intent.removeCategory(Intent.CATEGORY_DEFAULT);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addCategory("net.calmera.bookend.DEFAULT");
    intent.setData(Uri.parse(file_path));
    intent.putExtra("fileType", ContentType.getStringValueFromInt(content_info.file_type));

    // ePub暗号化
    if ((content_info.file_type == 7) || (content_info.file_type == 9)) {
      intent.putExtra("key", Util.base16dec(content_info.license.key, 16));
    }

    context.startActivity(intent);
  }

  /**
   * Opens file types 6, 7, 32 and 33 in the built-in ViewerActivity. Temporary content is copied,
   * as a directory or as a file depending on the path, before being passed to
   * deleteContentFromCloudLibrary. For link types 32 and 33 the path becomes the URL from the link
   * file and a separate cache directory is used. A settings file from the older location is moved
   * to the new path before launch.
   */
  private static void openByReadiumJSViewer(int content_type, final Context context, final ContentInfo content_info, final boolean temporary, final int viewer_type) throws Exception {
    AppSetting app = AppSetting.getInstance();
    String file_path = content_info.file_path;
    File old_setting_file = new File(content_info.file_path + ".setting");
    File info_file = AnnotUtil.getContentInfoFilePathForEPUBViewer(context, content_info);

    if (temporary) {
      // 仮閲覧
      if ((new File(content_info.file_path)).isDirectory()) {
        file_path = copyDirForTemporary(context, content_info);
      }
      else {
        file_path = copyFileForTemporary(context, content_info, false);
      }
      ApiCommon.deleteContentFromCloudLibrary(content_info.download_id);
    }
    File cacheDir = BookendUtil.getCacheDirPathForContentID(context, content_info.contents_id);

    // content_type is the file type as passed in by viewContent.
    if ((content_type == 32) || (content_type == 33)) {
      // リンクファイルならリンク先URLを取得
      LinkFileData fileData = getLinkFileData(content_info.file_type, file_path, content_info.license.key);
      file_path = fileData.get_url();

      // キャッシュディレクトリ変更
      cacheDir = BookendUtil.getEPUBSCacheDirPath(app.app_context, content_info.contents_id);
    }

    if (!temporary) {
      // Unlike the PDF path, annotations are fetched whenever the content isn't temporary, with no
      // network check here.
      AnnotUtil.getAnnotationDataFromServer(content_info.download_id);
    }

    FileUtil.mkdir_p(info_file.getParentFile());

    // 旧設定ファイルが存在したら移動して削除
    if (old_setting_file.exists()) {
      try {
        if (!info_file.exists()) {
          FileUtil.copyFile(old_setting_file, info_file);
        }
        old_setting_file.delete();
      } catch (IOException e) {
        Logput.e("Ignore Error: AnnotUtil.moveOldContentInfoFile()", e);
      }
    }

    boolean has_anotation = ((content_info.annotation & 1) == 1);
    // Freehand drawing and text markers are each on when the app setting enables them or the
    // annotation bit is set.
    boolean enable_freehand = (app.epub_viewer_setting.enable_freehand_drawing) || (has_anotation);
    boolean enable_text_marker = (app.epub_viewer_setting.enable_text_marker) || (has_anotation);

    Intent viewerIntent = new Intent(context, ViewerActivity.class);
    viewerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    viewerIntent.putExtra("epubPath", file_path);
    viewerIntent.putExtra("fileType", content_info.file_type);
    viewerIntent.putExtra("settingPath", info_file.getAbsolutePath());
    viewerIntent.putExtra("cacheDirPath", cacheDir.getAbsolutePath());
    viewerIntent.putExtra("hidePageOnToc", app.epub_viewer_setting.hide_page_on_toc);
    viewerIntent.putExtra("hidePageOnBookmark", app.epub_viewer_setting.hide_page_on_bookmark);
    viewerIntent.putExtra("hidePageOnSearchResult", app.epub_viewer_setting.hide_page_on_search_result);
    viewerIntent.putExtra("enableFreehandDrawing", enable_freehand);
    viewerIntent.putExtra("enableTextMarker", enable_text_marker);
    viewerIntent.putExtra("showToolbarButtonTitle", app.epub_viewer_setting.show_toolbar_button_title);
    viewerIntent.putExtra("pageAnimationType", app.epub_viewer_setting.page_animation_type);

    /* 閲覧ログ有効 */
    if (app.reading_log.enable) {
      viewerIntent.putExtra("enableAnalyticsLog", true);
      File tmp_file = ReadingLogUtil.getTempFileForReadingLog();
      // Any earlier log file is deleted so the viewer starts a new one at the same path.
      tmp_file.delete();
      viewerIntent.putExtra("analyticsLogFilePath", tmp_file.getAbsolutePath());
    }

    // ePub暗号化
    if ((content_info.file_type == 7) || (content_info.file_type == 33) || (content_info.file_type == 9)) {
      viewerIntent.putExtra("key", Util.base16dec(content_info.license.key, 16));
    }

    context.startActivity(viewerIntent);
  }

  /**
   * Counts an item as never opened when the last access date is null or equal to the stored value
   * "9999-12-31 23:59:59"; the comparison ignores case.
   */
  private static boolean isFirstOpen(final ContentsRecord record) {
    return ((record.getLast_access_date() == null) || (record.getLast_access_date().compareToIgnoreCase("9999-12-31 23:59:59") == 0)) ? true : false;
  }

  /**
   * Reads a link file: types 22, 24, 32 and 50 are read directly, and 23, 25, 33 and 51 are
   * decrypted with the license key decoded to 16 bytes. Any other type throws
   * IllegalArgumentException.
   */
  static LinkFileData getLinkFileData(int content_type, final String file_path, final String key) throws Exception {
    LinkFileData fileData = null;
    switch (content_type) {
      case 22:
      case 24:
      case 32:
      case 50: {
        // 非暗号化リンクファイル
        fileData = LinkFile.getFileData(new File(file_path));
        break;
      }
      case 23:
      case 25:
      case 33:
      case 51: {
        // 暗号化リンクファイル
        byte[] encPrivateKey = Util.base16dec(key, 16);
        fileData = LinkFile.getFileDataWithDecrypt(new File(file_path), encPrivateKey);
        break;
      }
      default: {
        throw new IllegalArgumentException("content is not a link ticket file: " + content_type);
      }
    }
    return fileData;
  }

  /**
   * Temporary content is copied and passed to deleteContentFromCloudLibrary before the path is
   * handed to the viewer.
   */
  private static void openByMCBookViewer(final ContentInfo content_info, final Activity activity, final boolean temporary) throws IOException {
    AppSetting app = AppSetting.getInstance();
    String target_path = content_info.file_path;

    // 仮閲覧
    if (temporary) {
      target_path = copyFileForTemporary(app.app_context, content_info, false);
      ApiCommon.deleteContentFromCloudLibrary(content_info.download_id);
    }

    MCBookViewerUtil.showViewer(activity, target_path, app.mcbook.auto_columns);
  }

  /**
   * Handles file types 13, 24 and 25. For the link types the URL replaces the path only when it is
   * non-empty; otherwise the file path is kept. The viewer is shown later on the main looper, so
   * an IOException there is only logged and can't reach the caller, and exec may already have
   * reported success.
   */
  private static void openByMCComicViewer(final ContentInfo content_info, final Activity activity, final boolean online, final boolean temporary, final boolean trial) throws Exception {
    AppSetting app = AppSetting.getInstance();
    String target_path = content_info.file_path;

    // 仮閲覧
    if (temporary) {
      target_path = copyFileForTemporary(app.app_context, content_info, false);
      ApiCommon.deleteContentFromCloudLibrary(content_info.download_id);
    }
    // リンクファイルならリンク先URLを取得
    if ((content_info.file_type == 24) ||
        (content_info.file_type == 25)) {
      LinkFileData fileData = getLinkFileData(content_info.file_type, target_path, content_info.license.key);
      if (StringUtil.isNotEmpty(fileData.get_url())) {
        target_path = fileData.get_url();
      }
    }

    final String viewFilePath = target_path;
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        Logput.v(">>Send MCComic viewer [" + viewFilePath + ", " + content_info.contents_id + ", " + content_info.download_id + "]");
        MCComicViewerUtil mv = MCComicViewerUtil.getInstance();
        mv.initialize(activity);
        try {
          mv.showViewer(viewFilePath, content_info.contents_id, content_info.download_id, online, trial);
        } catch (IOException e) {
          Logput.e("Error: MCComicViewerUtil.showViewer()", e);
        }
      }
    });
  }

  /**
   * Handles file types 11, 22 and 23 with the same link rule as the comic viewer. Unlike the comic
   * viewer, it initializes and shows the viewer on the calling thread.
   */
  private static void openByMCMagazineViewer(final ContentInfo content_info, final Activity activity, final boolean online, final boolean temporary, final boolean trial) throws Exception {
    AppSetting app = AppSetting.getInstance();
    String target_path = content_info.file_path;

    // 仮閲覧
    if (temporary) {
      target_path = copyFileForTemporary(app.app_context, content_info, false);
      ApiCommon.deleteContentFromCloudLibrary(content_info.download_id);
    }
    // リンクファイルならリンク先URLを取得
    if ((content_info.file_type == 22) || (content_info.file_type == 23)) {
      LinkFileData fileData = getLinkFileData(content_info.file_type, target_path, content_info.license.key);
      if (StringUtil.isNotEmpty(fileData.get_url())) {
        target_path = fileData.get_url();
      }
    }

    final String viewFilePath = target_path;
    Logput.v(">>Send MCMagazinie viewer [" + viewFilePath + ", " + content_info.contents_id + ", " + content_info.download_id + "]");

    MCMagazineViewerUtil.initialize(activity);
    MCMagazineViewerUtil.showViewer(viewFilePath, content_info.contents_id, content_info.download_id, online, trial);
  }

  /**
   * Derives the viewer paths from the content path. For "/data/x/abc" the extract directory is the
   * files directory plus "/abc_" and the settings file is "/data/x/abc_epa.xml". The contents_id
   * extra carries the file path, and the key is passed as the raw license string.
   */
  private static void openByAudioViewer(final Context context, final ContentInfo content_info, final boolean temporary) throws IOException {
    AppSetting app = AppSetting.getInstance();
    String target_path = content_info.file_path;

    // 仮閲覧
    if (temporary) {
      target_path = copyFileForTemporary(app.app_context, content_info, false);
      ApiCommon.deleteContentFromCloudLibrary(content_info.download_id);
    }

    String root_path = context.getFilesDir() + "/" + target_path.substring(target_path.lastIndexOf("/") + 1) + "_";
    String setting_file = target_path + "_epa.xml";
    Logput.v(">>Send Audio viewer [" + target_path + "]");

    Intent audioIntent = new Intent(context, PlayerControlActivity.class);
    audioIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    audioIntent.putExtra("contents_id", target_path);
    audioIntent.putExtra("setting_file", setting_file);
    audioIntent.putExtra("extract_dir", root_path);
    String encKey = content_info.license.key;
    if (encKey != null) {
      audioIntent.putExtra("key", encKey);
    }
    context.startActivity(audioIntent);
  }

  /**
   * VideoAudioFile reads the local file before any query parameters are added to the path. Type 31
   * adds the first 32 characters of the license key as "key", and progressive distribution adds
   * the download URL as "url".
   */
  private static void openMP4File(final Context context, final ContentInfo content_info, final Activity activity, final boolean temporary) throws Exception {
    AppSetting app = AppSetting.getInstance();
    String file_path = content_info.file_path;

    // 仮閲覧
    if (temporary) {
      file_path = copyFileForTemporary(app.app_context, content_info, false);
      ApiCommon.deleteContentFromCloudLibrary(content_info.download_id);
    }

    VideoAudioFile videoAudioFile = new VideoAudioFile(new File(file_path));
    if (content_info.file_type == 31) {
      // 鍵を追加
      file_path = Util.addQueryParameterUrl(file_path, "key", content_info.license.key.substring(0, 32));
    }

    if (videoAudioFile.getDistribution_type() == VideoAudioFile.DistributionType.PROGRESSIVE) {
      ApiCommon.getS3Info();
      String baseUrl = ApiCommon.getMediaDataDownloadURL(ContentsTable.selectByDownloadID(app.app_context, content_info.download_id));
      file_path = Util.addQueryParameterUrl(file_path, "url", baseUrl);
    }

    Intent videoIntent = new Intent(context, VideoViewActivity.class);
    videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    videoIntent.putExtra("moviePath", file_path);
    context.startActivity(videoIntent);
  }

  /**
   * File types 50 and 51 are link files: their URL is opened through ApiCommon.openURL, and no
   * viewer is started.
   */
  private static void openShunetFile(final ContentInfo content_info, final Activity activity, final boolean temporary) throws Exception {
    AppSetting app = AppSetting.getInstance();
    String file_path = content_info.file_path;
    String target_path;

    // 仮閲覧
    if (temporary) {
      file_path = copyFileForTemporary(app.app_context, content_info, false);
      ApiCommon.deleteContentFromCloudLibrary(content_info.download_id);
    }

    // リンクファイルからリンク先URLを取得
    LinkFileData fileData = getLinkFileData(content_info.file_type, file_path, content_info.license.key);
    target_path = fileData.get_url();

    ApiCommon.openURL(activity, target_path);
  }

  /**
   * Dispatches on file type. For types 1, 2 and 10 a viewer type other than 0 or 1 opens nothing
   * and raises no error. Types 6, 7, 32 and 33 share openByReadiumJSViewer; 13, 24 and 25 go to
   * the comic viewer; 11, 22 and 23 go to the magazine viewer. Any type not listed throws
   * EXCEPTION_UNSUPPORTED_FILE_TYPE.
   */
  private static void viewContent(final ContentInfo content_info, final Activity activity, final boolean temporary, final boolean trial) throws Exception {
    AppSetting app = AppSetting.getInstance();
    int viewer_type = ApiCommon.getViewerType(content_info);

    switch (content_info.file_type) {
      case 1:
      case 2:
      case 10: {
        switch (viewer_type) {
          case 0: {
            sendToAdobeReader(app.app_context, content_info, temporary);
            break;
          }
          case 1: {
            openByMuPDFViewer(app.app_context, activity, content_info, temporary, viewer_type);
            break;
          }
        }
        break;
      }
      case 6:
      case 7:
        openByReadiumJSViewer(content_info.file_type, app.app_context, content_info, temporary, viewer_type);
        break;
      case 8:
      case 9:
        sendToEpubViewer(app.app_context, content_info, temporary);
        break;
      case 12:
        openByMCBookViewer(content_info, activity, temporary);
        break;
      case 11:
        openByMCMagazineViewer(content_info, activity, NetworkUtil.isConnected(app.app_context), temporary, trial);
        break;
      case 24:
      case 25:
        openByMCComicViewer(content_info, activity, NetworkUtil.isConnected(app.app_context), temporary, trial);
        break;
      case 13:
        openByMCComicViewer(content_info, activity, NetworkUtil.isConnected(app.app_context), temporary, trial);
        break;
      case 14:
        openByAudioViewer(app.app_context, content_info, temporary);
        break;
      case 22:
      case 23:
        openByMCMagazineViewer(content_info, activity, NetworkUtil.isConnected(app.app_context), temporary, trial);
        break;
      case 30:
      case 31:
        openMP4File(app.app_context, content_info, activity, temporary);
        break;
      case 32:
      case 33:
        openByReadiumJSViewer(content_info.file_type, app.app_context, content_info, temporary, viewer_type);
        break;
      case 50:
      case 51:
        openShunetFile(content_info, activity, temporary);
        break;
      default:
        throw new BookendException(EXCEPTION_UNSUPPORTED_FILE_TYPE, "unsupported file type: " + content_info.file_type);
    }
  }

  /**
   * Fails with EXCEPTION_CLOCK_UNCORRECT when the offline clock check fails, or when the current
   * UTC time is earlier than the last access date stored for the item. An empty last access date
   * skips the second check.
   */
  static void checkClock(final ContentInfo content_info) throws Exception {
    AppSetting app = AppSetting.getInstance();

    // 端末時刻オフラインチェック
    if (ApiCommon.checkClockOffline() == false) 
      throw new BookendException(EXCEPTION_CLOCK_UNCORRECT, app.app_context.getString(R.string.be_clock_check_error));

    // 閲覧日時チェック
    if (StringUtil.isNotEmpty(content_info.last_access_date)) {
      Calendar now_time = DateUtil.getNowUTC();
      Calendar db_time = DateUtil.stringToCalendar(content_info.last_access_date);
      if (now_time.before(db_time)) {
        throw new BookendException(EXCEPTION_CLOCK_UNCORRECT, app.app_context.getString(R.string.be_clock_check_error));
      }
    }
  }

  static void requestPermission(Activity activity) {
    // パーミッション有効化
    String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    // Uses the request code from BookendRequestPermissionResultImpl, so the permission result is
    // tied to the start-view flow.
    ActivityCompat.requestPermissions(activity, permissions, BookendRequestPermissionResultImpl.REQUEST_CODE_START_VIEW_CONTENT);
  }

  /**
   * Explains the request before asking. OK asks for the permissions. Cancel passes a parked
   * temporary item to deleteContentFromCloudLibrary and clears the parked parameter, because the
   * finally block in exec skipped that deletion while the parameter was parked.
   */
  static void requestPermissionWithAlertDialog(Activity activity) {
    final AppSetting app = AppSetting.getInstance();
    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
    alert.setTitle(app.app_context.getString(R.string.be_request_read_write_permission_title));
    alert.setMessage(app.app_context.getString(R.string.be_request_read_write_permission_message));
    alert.setPositiveButton(app.app_context.getString(R.string.be_ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        BookendStartViewContentImpl.requestPermission(activity);
      }
    });
    alert.setNegativeButton(app.app_context.getString(R.string.be_cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        AppSetting app = AppSetting.getInstance();

        // 一時作成コンテンツ削除
        if (app.suspended_start_view_param.temporary) {
          ApiCommon.deleteContentFromCloudLibrary(app.suspended_start_view_param.content_info.download_id);
        }
        app.suspended_start_view_param = null;
      }
    });
    Handler handler = new Handler(activity.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        alert.create().show();
      }
    });
  }

  /**
   * Acts only when BookendUtil.isCaptureBlockRequired is true for the content. If either storage
   * permission is missing it asks for both, parks param in AppSetting and throws
   * EXCEPTION_REQUIRE_PERMISSION. The parked parameter is what keeps exec's finally block from
   * deleting temporary content.
   */
  static void checkPermission(final Activity activity, final ContentInfo content_info, final StartViewContentParam param) throws BookendException {
    // キャプチャブロックが不要なら何もしない
    if (BookendUtil.isCaptureBlockRequired(content_info) == false)
      return;

    // パーミッションチェック
    int permission_read = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    int permission_write = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if ((permission_read == PackageManager.PERMISSION_GRANTED) && (permission_write == PackageManager.PERMISSION_GRANTED))
      return;

    // パーミッション有効化
    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) ||
        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      requestPermissionWithAlertDialog(activity);
    }
    else {
      requestPermission(activity);
    }

    // 表示中断
    final AppSetting app = AppSetting.getInstance();
    app.suspended_start_view_param = param;
    throw new BookendException(EXCEPTION_REQUIRE_PERMISSION, "require READ_EXTERNAL_STORAGE permission.");
 }

  /**
   * Public entry point; see the file overview for the order of steps. Progress values 3 to 24 go
   * to the callbacks before each step.
   */
  public static void exec(final StartViewContentParam param) throws BookendException {
    try {
      // 初期化状態
      CallbackUtil.callPreExec(param == null ? null : param.callback_info, "init");

      // パラメータチェック
      checkParameter(param);

      // SDK初期化チェック
      ApiCommon.checkInitSDK();

      // コンテンツ状態チェック
      CallbackUtil.callExecuting(param.callback_info, 3, "check content");
      checkContent(param.content_info);

      // 端末時刻オフラインチェック
      // 閲覧日時チェック
      CallbackUtil.callExecuting(param.callback_info, 6, "check clock");
      checkClock(param.content_info);

      // ビューワ状態チェック
      CallbackUtil.callExecuting(param.callback_info, 9, "check viewer");
      checkViewer(param.activity, param.content_info);

      // コンテンツライセンス更新
      CallbackUtil.callExecuting(param.callback_info, 12, "update license");
      updateLicense(param.activity, param.content_info, param.temporary);

      // コンテンツライセンス状態チェック
      CallbackUtil.callExecuting(param.callback_info, 15, "check license");
      checkLicense(param.activity, param.content_info);

      // パーミッションチェック
      checkPermission(param.activity, param.content_info, param);

      // コンテンツ閲覧回数デクリメント
      CallbackUtil.callExecuting(param.callback_info, 18, "check number of view");
      // The view count is decremented only after every check, including permission, has passed, so
      // a refused view uses no count.
      ApiCommon.decrementNumberOfBrowse(param.content_info.download_id);

      // コンテンツ閲覧日時更新
      CallbackUtil.callExecuting(param.callback_info, 21, "update last view date");
      ApiCommon.updateLastAccessDate(param.content_info.download_id);

      // コンテンツ復号化
      CallbackUtil.callExecuting(param.callback_info, 24, "decrypt content");
      decryptContent(param.content_info, param.temporary);

      // 閲覧中状態へ
      CallbackUtil.callFinishOK(param.callback_info, "completed");

      // コンテンツを閲覧アプリに受け渡す
      viewContent(param.content_info, param.activity, param.temporary, param.trial);

      // captureブロック起動
      if (BookendUtil.isCaptureBlockRequired(param.content_info)) {
        startCaptureBlock(param.content_info);
      }

      // 閲覧中機能用にコンテンツ情報を保持
      AppSetting app = AppSetting.getInstance();
      // Viewing state is recorded only after the viewer launch and capture-block start succeed.
      app.view_content_info.viewing = true;
      app.view_content_info.content_info = param.content_info;
    } 
    catch (BookendException e) {
      // param may be null here because checkParameter throws this exception type for a null
      // parameter.
      CallbackUtil.callFinishError(param == null ? null : param.callback_info, e.getMessage());
      throw e;
    } 
    catch (Exception e) {
      CallbackUtil.callFinishError(param.callback_info, e.getMessage());
      // Any other exception is reported and then wrapped with code 1, keeping the original as the
      // cause.
      throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
    }
    finally {
      // Runs on success and on failure: temporary content is passed to
      // deleteContentFromCloudLibrary unless a parameter is parked in AppSetting for a pending
      // permission request.
      if (param != null && param.content_info != null && param.temporary) {
        AppSetting app = AppSetting.getInstance();
        if (app.suspended_start_view_param == null) {
          ApiCommon.deleteContentFromCloudLibrary(param.content_info.download_id);
        }
      }
    }
  }

  /**
   * Chosen in updateLicense from the license status: ViewableOldRevision for 19001, so declining
   * keeps the old revision; NotViewableOldRevision for 19016, so declining fails the view.
   */
  enum NewRevisionDialogType {
    ViewableOldRevision,
    NotViewableOldRevision,
  }
}
