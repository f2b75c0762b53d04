/*
 * Downloads a content file and its thumbnail from the URLs in the parameter, registers the
 * download with the server, and stores the result in the local database. exec runs the whole
 * sequence in a fixed order. It validates the input and downloads both files, mapping each
 * transfer's percentage into its own slice of overall progress. It then derives the contents ID
 * from the downloaded file, gets web-site authorization and sends SetContents, and reads back
 * GetContentsInfo and GetLicense to build the local record. Label and notice records follow, each
 * written only when its required fields are present. Any failure before the end removes the
 * downloaded files and an inserted record.
 */
package net.calmera.bookend.sdk.api;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import android.content.Context;

import net.calmera.bookend.sdk.CancelException;
import net.calmera.bookend.sdk.ContentType;
import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.CallbackInfo;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.data.DownloadContentInfo;
import net.calmera.bookend.sdk.api.data.DownloadFileInfo;
import net.calmera.bookend.sdk.api.param.StartDownloadFromWebSiteParam;
import net.calmera.bookend.sdk.db.table.ContentsRecord;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.db.table.LabelRecord;
import net.calmera.bookend.sdk.db.table.LabelTable;
import net.calmera.bookend.sdk.db.table.NaviSalesRecord;
import net.calmera.bookend.sdk.db.table.NaviSalesTable;
import net.calmera.bookend.sdk.db.table.RefContentsLabelRecord;
import net.calmera.bookend.sdk.db.table.RefContentsLabelTable;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.http.HttpRequest;
import net.calmera.bookend.sdk.http.HttpRequestCallback;
import net.calmera.bookend.sdk.http.HttpRequestSetting;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.BookendServerRequest;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.AuthWebSite;
import net.calmera.bookend.sdk.server.api.ErrorInfo;
import net.calmera.bookend.sdk.server.api.GetContentsInfo;
import net.calmera.bookend.sdk.server.api.GetLicense;
import net.calmera.bookend.sdk.server.api.SetContents;
import net.calmera.bookend.sdk.util.BookendUtil;
import net.calmera.bookend.sdk.util.CallbackUtil;
import net.calmera.bookend.sdk.util.DateUtil;
import net.calmera.bookend.sdk.util.StringUtil;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Web サイトからコンテンツをダウンロードしてライブラリに登録する API の実装クラス
 */
public class BookendStartDownloadFromWebSite {

	/**
	 * コンテンツのダウンロードに進行状態を取得するためのコールバック
	 */
	static class HttpRequestCallbackImpl implements HttpRequestCallback {

		/**
		 * Receives every executing callback; download only creates this class when callback info
		 * is non-null, so it is never null here.
		 */
		private CallbackInfo callbackInfo;
		/**
		 * With both bounds left at 0 every reported progress is 0, so setProgressRange has to be
		 * called before the transfer reports anything.
		 */
		private int minProgress = 0;
		private int maxProgress = 0;

		HttpRequestCallbackImpl(CallbackInfo callbackInfo) {
			this.callbackInfo = callbackInfo;
		}

		/**
		 * 0% から 100% が割り当てる progress の範囲を指定する
		 *
		 * @param min 0 % に対応する progress
		 * @param max 100 % に対応する progress
		 */
		public void setProgressRange(int min, int max) {
			this.minProgress = min;
			this.maxProgress = max;
		}

		@Override
		public void onProcess(int percentage, DownloadFileInfo downloadFileInfo, String message, Object data) {
			// Linear map of 0–100 into [min, max], truncated by the int cast; e.g. the content
			// slice 0..93 at 50% gives 93 / 100.0 * 50 + 0 = 46.5 → 46, and the thumbnail slice
			// 93..94 at 50% gives 0.01 * 50 + 93 = 93.5 → 93.
			int progress = (int) ((this.maxProgress - this.minProgress) / 100.0f * percentage + this.minProgress);
			CallbackUtil.callExecuting(this.callbackInfo, progress, "downloading", downloadFileInfo);
		}
	}

	/**
	 * {@link net.calmera.bookend.sdk.api.BookendStartDownloadFromWebSite} の入力値のチェックを行う
	 *
	 * @param info 入力パラメータ
	 * @throws BookendException 入力値に誤りがあった場合
	 */
	private static void checkParameter(StartDownloadFromWebSiteParam info) throws BookendException {

		// Checked first so the field checks below can dereference info; every failure here uses
		// error code 2.
		if (info == null) {
			throw new BookendException(2, "Parameter error: param is required.");
		}

		if (info.download_info == null) {
			throw new BookendException(2, "Parameter error: download_info is required");
		}

		// Either key is enough; only when both are null is the parameter rejected.
		if (info.download_info.auth_key == null && info.download_info.auth_key_id == null) {
			throw new BookendException(2, "Parameter error: AuthKey or AuthKeyID is required");
		}

		if (info.download_info.download_id == null) {
			throw new BookendException(2, "Parameter error: DownloadID is required");
		}

		if (info.download_info.contents_type == null) {
			throw new BookendException(2, "Parameter error: ContentsType is required");
		}

		if (info.download_info.contents_url == null) {
			throw new BookendException(2, "Parameter error: ContentsURL is required");
		}

		if (info.download_info.thumb_url == null) {
			throw new BookendException(2, "Parameter error: ThumbURL is required");
		}

		if (info.download_info.site_host == null) {
			throw new BookendException(2, "Parameter error: SiteHost is required");
		}
	}

	/**
	 * コンテンツファイル、サムネイルファイルをダウンロードする。
	 *
	 * @param downloadID      ダウンロード ID
	 * @param dataType        ダウンロードするファイルの種類
	 * @param url             ダウンロード先の URL
	 * @param file            ダウンロードしたファイルの保存先
	 * @param option          HTTP リクエストの設定
	 * @param callbackInfo    API 実行状態を返すためのコールバック情報
	 * @param beginPercentage ダウンロードの開始時の進捗率
	 * @param endPercentage   ダウンロードの終了時の進捗率
	 * @throws CancelException    キャンセルによる中断
	 * @throws BookendException   エラーが発生した場合
	 */
	private static void download(String downloadID, DownloadManager.DataType dataType, String url, File file, HttpRequestSetting option, CallbackInfo callbackInfo, int beginPercentage, int endPercentage) throws CancelException, BookendException {

		AppSetting appSetting = AppSetting.getInstance();

		// Stays null without callback info, so downloadToFile then gets no progress listener.
		HttpRequestCallbackImpl callback = null;
		if (callbackInfo != null) {
			callback = new HttpRequestCallbackImpl(callbackInfo);
			callback.setProgressRange(beginPercentage, endPercentage);
		}

		HttpRequest request = new HttpRequest();
		// Registers the running request under the data type and download ID so it can be looked up
		// while the transfer runs; the finally block removes the entry whether the download
		// succeeds, fails or is cancelled.
		DownloadManager.getInstance().addData(dataType, downloadID, request);
		try {
			request.sendGetRequest(url, option);
			request.downloadToFile(file, 10240, callback, null);
		} catch (SocketTimeoutException e) {
			throw new BookendException(102, appSetting.app_context.getString(R.string.be_network_timeout), e);
		} catch (IOException e) {
			throw new BookendException(102, e.getMessage(), e);
		} catch (HttpErrorException e) {
			throw new BookendException(102, e.getMessage(), e);
		} finally {
			DownloadManager.getInstance().removeData(dataType, downloadID);
		}
	}

	/**
	 * Web サイトからのファイルダウンロード許可を取得する。
	 *
	 * @param param     入力パラメータ
	 * @param contentsID コンテンツ ID
	 * @throws BookendException エラーが発生した場合
	 */
	private static void authWebSite(StartDownloadFromWebSiteParam param, String contentsID) throws ApiErrorException, IOException, XmlPullParserException, HttpErrorException, BookendException {

		AppSetting appSetting = AppSetting.getInstance();
		String auth_key = param.download_info.auth_key;
		String auth_key_id = param.download_info.auth_key_id;
		String host = param.download_info.site_host;
		String downloadID = param.download_info.download_id;

		try {
			// Only ApiErrorException is converted here; IO, XML and HTTP errors propagate and
			// become code 1 in exec's generic catch.
			AuthWebSite.exec(auth_key, auth_key_id, host, contentsID, downloadID, appSetting.environment, appSetting.network_setting);
		} catch (ApiErrorException e) {
			// Server-side rejection becomes code 101, with the server status inserted into the
			// localized message.
			throw new BookendException(101, appSetting.app_context.getString(R.string.be_auth_website, e.getStatus()), e);
		}
	}

	/**
	 * コンテンツテーブルの新規レコードを作成する。
	 *
	 * @param contentsTypeInt コンテンツタイプの Int 値
	 * @param downloadID      ダウンロード ID
	 * @param contentsID      コンテンツ ID
	 * @param contentFile     コンテンツファイルのファイルパス
	 * @param thumbFile       サムネイルファイルのファイルパス
	 * @param contents_dl_url コンテンツダウンロード URL
	 * @param thumb_dl_url    サムネイルダウンロード URL
	 * @param getContentsInfo GetContentsInfo のレスポンス
	 * @param getLicense      GetLicense のレスポンス
	 * @return 作成した DB レコード
	 */
	private static ContentsRecord createContentsRecord(int contentsTypeInt, String downloadID, String contentsID, File contentFile, File thumbFile, String contents_dl_url, String thumb_dl_url, GetContentsInfo.Response getContentsInfo, GetLicense.Response getLicense) {

		// One timestamp is reused, so download_date and last_modify of a new record are always
		// identical.
		Calendar now = DateUtil.getNowUTC();

		ContentsRecord r = new ContentsRecord();
		r.setContents_id(contentsID);
		r.setDownload_id(downloadID);
		r.setTitle(getContentsInfo.title);
		r.setAuthor(getContentsInfo.author);
		r.setKeywords(getContentsInfo.keywords);
		r.setDistributor_name(getContentsInfo.distributorName);
		r.setDistributor_url(getContentsInfo.distributorURL);
		// Absolute paths are stored so the record points to the files created by exec regardless
		// of the working directory.
		r.setFile_path(contentFile.getAbsolutePath());
		r.setContents_dl_url(contents_dl_url);
		r.setThumb_path(thumbFile.getAbsolutePath());
		r.setThumb_dl_url(thumb_dl_url);
		r.setDownload_date(DateUtil.calendarToString(now));
		r.setExpiry_date(getLicense.expiryDate);
		r.setInvalid_platform(getLicense.invalidPlatform);
		// File size and content type are stored as decimal strings, e.g. contentsTypeInt 3 becomes
		// "3".
		r.setFileSize(String.valueOf(getContentsInfo.fileSize));
		r.setOriginal_file_name(getContentsInfo.originalFileName);
		r.setPage_count(getContentsInfo.pageCount);
		r.setLast_modify(DateUtil.calendarToString(now));
		r.setSharedDevice(getLicense.sharedDevice);
		r.setBrowse(getLicense.browse);
		r.setPrint(getLicense.print);
		r.setType(String.valueOf(contentsTypeInt));
		r.setOwner_password(getLicense.key);
		r.setCrc32(getContentsInfo.crc32);
		// A new record always starts with main_view 0 and the delete flag cleared.
		r.setMain_view(0);
		r.setDeleteFlag(false);
		r.setViewerType(getContentsInfo.viewerType);
		// A null annotation leaves whatever default ContentsRecord holds instead of overwriting
		// it.
		if (getContentsInfo.annotation != null) {
			r.setAnnotation(getContentsInfo.annotation);
		}

		return r;
	}

	/**
	 * ユーザーへのお知らせ情報レコードを作成・更新する。<br/>
	 * 必須項目がデータに含まれていなかった場合、レコードの作成・更新は行わない。
	 *
	 * @param downloadContentInfo ダウンロードしたファイルの情報
	 */
	private static void createNaviSalesRecord(DownloadContentInfo downloadContentInfo) {

		// Both the message and the URL are required; if either is null or empty nothing is
		// inserted.
		if (StringUtil.isEmpty(downloadContentInfo.navigate_message) || StringUtil.isEmpty(downloadContentInfo.navigate_url)) {
			// 必須項目が無かった場合は何もしない
			return;
		}

		AppSetting appSetting = AppSetting.getInstance();

		NaviSalesRecord naviSalesRecord = new NaviSalesRecord(downloadContentInfo.download_id,
				downloadContentInfo.navigate_url, downloadContentInfo.navigate_message);

		NaviSalesTable.insert(appSetting.app_context, naviSalesRecord);
	}

	/**
	 * ダウンロードしたファイルの関連ラベル情報、コンテンツ-ラベル参照情報を作成・更新する。<br/>
	 * 必須項目がデータに含まれていなかった場合、レコードの作成・更新は行わない。
	 *
	 * @param labelID          ラベル ID
	 * @param downloadContentInfo ダウンロードしたファイルの情報
	 */
	private static void createLabelRecord(String labelID, DownloadContentInfo downloadContentInfo) {

		// A null labelID (returned by createLabelID for an empty tag) or an empty tag skips both
		// the label and the reference record.
		if (StringUtil.isEmpty(labelID) || StringUtil.isEmpty(downloadContentInfo.tag)) {
			return;
		}

		AppSetting appSetting = AppSetting.getInstance();

		// ラベル情報を更新
		String serverLastModify = DateUtil.calendarToString(DateUtil.getNowUTC());
		// The label is written with its delete flag cleared and the current UTC time, so a label
		// found as deleted is stored again as live under the new ID.
		LabelRecord labelRecord = new LabelRecord(labelID, downloadContentInfo.tag, false, serverLastModify);
		LabelTable.insertOrUpdate(appSetting.app_context, labelRecord);

		// コンテンツ-ラベル参照情報を作成する
		RefContentsLabelRecord refContentsLabelRecord = new RefContentsLabelRecord(downloadContentInfo.download_id, labelID);
		// insertIfNotExist keeps a repeated download of the same download ID from adding a second
		// content-label link.
		RefContentsLabelTable.insertIfNotExist(appSetting.app_context, refContentsLabelRecord);
	}

	/**
	 * ラベル名を元にラベル ID を生成・取得する。<br/>
	 * 指定されたラベルがすでにローカルの DB に存在し、削除済みでない場合はそのラベル ID を使用し、
	 * それ以外の場合は新規に作成する。
	 *
	 * @param tag ラベル名(Tag)
	 * @return ラベル ID
	 */
	private static String createLabelID(String tag) {
		String labelID = null;
		// An empty tag yields null, which later makes both setContents and createLabelRecord skip
		// label data.
		if (StringUtil.isEmpty(tag)) {
			return labelID;
		}

		Context context = AppSetting.getInstance().app_context;
		LabelRecord r = LabelTable.selectByLabelName(context, tag);
		if (r == null) {
			labelID = BookendUtil.generateNewLabelID();
		} else {
			// A null delete flag counts as not deleted, so the existing ID is reused; only an
			// explicit true forces a fresh ID.
			if (r.getDeleteFlag() != null && r.getDeleteFlag() == true) {
				labelID = BookendUtil.generateNewLabelID();
			} else {
				labelID = r.getLabelID();
			}
		}

		return labelID;
	}

	/**
	 * SetContents API を実行する。
	 *
	 * @param param       入力パラメータ
	 * @param contentType コンテンツタイプの Int 値
	 * @param contentsID  コンテンツ ID
	 * @param labelID     ラベル ID
	 * @throws ApiErrorException    サーバーがエラーを返した場合
	 * @throws IOException          ネットワーク通信のエラー
	 * @throws XmlPullParserException サーバーから取得した XML のパースに失敗した場合
	 * @throws HttpErrorException     HTTP エラーが発生した場合
	 * @throws BookendException     その他のエラー
	 */
	private static void setContents(StartDownloadFromWebSiteParam param, int contentType, String contentsID, String labelID) throws ApiErrorException, IOException, XmlPullParserException, HttpErrorException, BookendException {
		AppSetting appSetting = AppSetting.getInstance();
		Preferences pref = Preferences.getInstance(appSetting.app_context);

		Calendar now = DateUtil.getNowUTC();

		SetContents.Param setContentsParam = new SetContents.Param();

		setContentsParam.libraryID = pref.getLibraryID();
		setContentsParam.accessCode = pref.getAccessCode();
		setContentsParam.userID = pref.getUserID();
		setContentsParam.downloadID = param.download_info.download_id;
		setContentsParam.contentsID = contentsID;
		setContentsParam.fileType = contentType;
		setContentsParam.downloadDate = DateUtil.calendarToString(now);
        setContentsParam.lastAccessDate = null;
		setContentsParam.lastModify = DateUtil.calendarToString(now);
		setContentsParam.downloaded = true;
		setContentsParam.labelID = null;
		setContentsParam.labelName = null;
        setContentsParam.labelLastModify = null;
		// Label fields are sent only when both tag and label ID are present; otherwise they stay
		// null from the assignments above.
		if (StringUtil.isNotEmpty(param.download_info.tag) &&
				StringUtil.isNotEmpty(labelID)) {
			setContentsParam.labelID = labelID;
			setContentsParam.labelName = param.download_info.tag;
            setContentsParam.labelLastModify = DateUtil.calendarToString(now);
		}
		setContentsParam.licenseMaxSharedDevice = param.download_info.max_shared_device;
		setContentsParam.licenseMaxBrowse = param.download_info.number_of_browsing;
		setContentsParam.licenseMaxPrint = param.download_info.number_of_printing;
		// The valid term from the parameter is converted to a string by BookendUtil before being
		// sent as the license expiry.
		setContentsParam.licenseExpiry = BookendUtil.validTermToStr(param.download_info.valid_term);
		setContentsParam.licenseInvalidPlatform = param.download_info.invalid_platform;
		setContentsParam.decryptFileAllow = null;
		setContentsParam.decryptFileEmbedData = null;
		setContentsParam.title = param.download_info.title;
		setContentsParam.author = param.download_info.author;
		setContentsParam.keywords = param.download_info.keywords;
		setContentsParam.distributorName = param.download_info.distributor_name;
		setContentsParam.distributorURL = param.download_info.distributor_url;
		setContentsParam.navigateMessage = param.download_info.navigate_message;
		setContentsParam.navigateURL = param.download_info.navigate_url;

		try {
			SetContents.exec(setContentsParam, appSetting.environment, appSetting.network_setting);
		} catch (ApiErrorException e) {

			// サーバーがエラーとして返した場合
			if (e.getStatus() == 10001) {
				// SetContents API の結果コードを取得
				ErrorInfo errorInfo = e.getError_info().get(0);
				// Only server status 10001 whose first error entry has status 3 gets its own
				// localized message and code 103.
				if (errorInfo.status.intValue() == 3) {
					throw new BookendException(103, appSetting.app_context.getString(R.string.be_set_contents_10001_003, e.getStatus()), e);
				}
			}

			// Any other server error is rethrown unchanged and ends up as code 1 in exec.
			throw e;
		}
	}

	/**
	 * GetContentsInfo API を実行する。
	 *
	 * @param contentsID コンテンツ ID
	 * @return サーバーのレスポンス
	 * @throws ApiErrorException    サーバーがエラーを返した場合
	 * @throws IOException          ネットワーク通信のエラー
	 * @throws XmlPullParserException サーバーから取得した XML のパースに失敗した場合
	 * @throws HttpErrorException     HTTP エラーが発生した場合
	 */
	private static GetContentsInfo.Response getContentsInfo(String contentsID) throws ApiErrorException, IOException, XmlPullParserException, HttpErrorException {
		AppSetting appSetting = AppSetting.getInstance();
		Preferences pref = Preferences.getInstance(appSetting.app_context);

		GetContentsInfo.Param param = new GetContentsInfo.Param();
		param.libraryID = pref.getLibraryID();
		param.accessCode = pref.getAccessCode();
		param.contentsID = contentsID;

		// Library ID and access code come from the stored preferences, so the SDK must already
		// hold them.
		return GetContentsInfo.exec(param, appSetting.environment, appSetting.network_setting);
	}

	/**
	 * GetLicense API を実行する。
	 *
	 * @param downloadID ダウンロード ID
	 * @return サーバーのレスポンス
	 * @throws ApiErrorException    サーバーがエラーを返した場合
	 * @throws IOException          ネットワーク通信のエラー
	 * @throws XmlPullParserException サーバーから取得した XML のパースに失敗した場合
	 * @throws HttpErrorException     HTTP エラーが発生した場合
	 */
	private static GetLicense.Response getLicense(String downloadID) throws ApiErrorException, IOException, XmlPullParserException, HttpErrorException {
		AppSetting appSetting = AppSetting.getInstance();
		Preferences pref = Preferences.getInstance(appSetting.app_context);

		GetLicense.Param param = new GetLicense.Param();
		param.libraryID = pref.getLibraryID();
		param.accessCode = pref.getAccessCode();
		param.downloadID = downloadID;
		// Viewer check is disabled for this license lookup.
		param.checkViewer = false;

		return GetLicense.exec(param, appSetting.environment, appSetting.network_setting);
	}

	/**
	 * API を実行する。
	 *
	 * @param param 入力パラメータ
	 * @return コンテンツ情報
	 * @throws BookendException エラー、またはキャンセルが発生した場合
	 */
	public static ContentInfo exec(StartDownloadFromWebSiteParam param) throws BookendException {
		boolean success = false;
		boolean inserted = false;
		File contentFile = null;
		File thumbFile = null;

		try {
			// Resolved inside try so a failure here is also reported through the error callback.
			AppSetting appSetting = AppSetting.getInstance();

			// 初期処理
			CallbackUtil.callPreExec(param == null ? null : param.callback_info, "init");

			// 入力パラメータのチェック
			checkParameter(param);

			// SDK 初期化とオンライン状態のチェック
			ApiCommon.checkInitSDK();
			// Both checks throw BookendException, which the matching catch passes to the caller
			// unchanged.
			ApiCommon.checkOnline();

			int contentType;
			try {
				// A contents_type string that cannot be parsed and a parsed type that is not
				// supported both produce code 100 with the same message.
				contentType = ContentType.getIntValueFromSring(param.download_info.contents_type);
			} catch (NumberFormatException e) {
				throw new BookendException(100, appSetting.app_context.getString(R.string.be_filetype_error, param.download_info.contents_type), e);
			}

			// contents_type がダウンロード可能なものか判断
			if (!BookendUtil.isSupportedContentType(contentType)) {
				throw new BookendException(100, appSetting.app_context.getString(R.string.be_filetype_error, param.download_info.contents_type));
			}

			// HTTP リクエストのオプション設定を作成
			HttpRequestSetting option = BookendServerRequest.createHttpRequestSetting(appSetting.network_setting);

			// コンテンツファイルをダウンロード
			CallbackUtil.callExecuting(param.callback_info, 0, "download content");
			String contentDlUrl = param.download_info.contents_url;
			// contentFile is assigned before download starts, so the finally block can delete a
			// partially written file.
			contentFile = BookendUtil.createNewContentFile(appSetting.app_context, contentType);
			// The content transfer owns progress 0–93; the thumbnail gets only 93–94 and the
			// server steps take fixed values 94–99.
			download(param.download_info.download_id, DownloadManager.DataType.CONTENT_FILE, contentDlUrl, contentFile, option, param.callback_info, 0, 93);

			// サムネイルをダウンロード
			CallbackUtil.callExecuting(param.callback_info, 93, "download thumbnail");
			String thumbDlUrl = param.download_info.thumb_url;
			thumbFile = BookendUtil.createNewThumbnailFile(appSetting.app_context, contentType);
			download(param.download_info.download_id, DownloadManager.DataType.THUMBNAIL_FILE, thumbDlUrl, thumbFile, option, param.callback_info, 93, 94);

			// ContentID を取得する
			CallbackUtil.callExecuting(param.callback_info, 94, "get content id");
			// The contents ID is read from the downloaded file, which is why authorization and all
			// server calls must come after the download.
			String contentID = BookendUtil.getContentsID(contentType, contentFile);

			// ファイルダウンロード権限を取得
			CallbackUtil.callExecuting(param.callback_info, 95, "auth web site");
			// Authorization needs the contents ID derived above together with the download ID and
			// site host from the parameter.
			authWebSite(param, contentID);

			// ラベルIDを生成する
			String labelID = createLabelID(param.download_info.tag);

			// SetContents の実行
			CallbackUtil.callExecuting(param.callback_info, 96, "set content");
			// The label ID created just before is sent here and reused for the local label record,
			// so server and local data share one ID.
			setContents(param, contentType, contentID, labelID);

			// GetContentsInfo の実行
			CallbackUtil.callExecuting(param.callback_info, 97, "get content info");
			// The server is queried only after SetContents, and the record's download URLs come
			// from this response rather than from the parameter's URLs.
			GetContentsInfo.Response getContentsInfo = getContentsInfo(contentID);

			// GetLicense の実行
			CallbackUtil.callExecuting(param.callback_info, 98, "get license");
			// The license is looked up by download ID, not contents ID.
			GetLicense.Response getLicense = getLicense(param.download_info.download_id);

			// コンテンツ情報をローカル DB に保存
			CallbackUtil.callExecuting(param.callback_info, 99, "create DB record");
			ContentsRecord r = createContentsRecord(contentType, param.download_info.download_id, contentID, contentFile, thumbFile, getContentsInfo.contentsURL, getContentsInfo.thumbURL, getContentsInfo, getLicense);
			// insert returns -1 on failure; the flow continues either way, but cleanup only
			// deletes the record when this flag is true.
			inserted = ContentsTable.insert(appSetting.app_context, r) != -1;

			// ラベル情報を保存
			createLabelRecord(labelID, param.download_info);

			// ユーザー向けお知らせ画面の表示情報を登録
			createNaviSalesRecord(param.download_info);

			// ダウンロード後にコンテンツ関連で行う処理
			ApiCommon.processContentAfterDownload(r.getDownload_id());

			// 完了処理
			CallbackUtil.callFinishOK(param.callback_info, "completed");

			// Set only after the OK callback, so any exception up to here triggers cleanup.
			success = true;

            // Runs after success is set, so if this read fails the files and record are kept and
            // the error callback follows the OK callback.
            return ApiCommon.getContentInfo(r.getDownload_id());
		} catch (CancelException e) {
			// 途中でキャンセルされた場合
			CallbackUtil.callFinishCancel(param.callback_info, "canceled");

			// Cancellation is reported as code 5 with an empty message; CancelException is only
			// thrown from download, which runs after the parameter check, so param is non-null
			// here.
			throw new BookendException(5, "", e);
		} catch (BookendException e) {
			// Already-mapped errors keep their code; param may be null here because the parameter
			// check itself throws this type.
			CallbackUtil.callFinishError(param == null ? null : param.callback_info, e.getMessage());
			throw e;
		} catch (Exception e) {
			// Anything else, such as a server error rethrown by setContents or an IO or XML
			// failure from the server calls, is wrapped as code 1.
			CallbackUtil.callFinishError(param.callback_info, e.getMessage());
			throw new BookendException(1, "Unknown error: " + e.getMessage(), e);

		} finally {
			// success becomes true only after every step and the OK callback have run. Any
			// exception before that deletes both partially or fully downloaded files, and the
			// record already inserted for them. A null file means its creation step was never
			// reached.
			if (!success) {
				if (contentFile != null)
					contentFile.delete();
				if (thumbFile != null)
					thumbFile.delete();
				if (inserted)
					ContentsTable.deleteByDownloadID(AppSetting.getInstance().app_context, param.download_info.download_id);
			}
		}
	}

}
