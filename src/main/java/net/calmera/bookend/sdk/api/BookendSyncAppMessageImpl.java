/*
 * Downloads application messages from the server page by page into the local message table, then
 * records the server's sync date. getAppMessage sends repeated GetAppMessage requests with the
 * stored credentials, the last sync date, the page size and an offset, and saves every returned
 * message through processMessage. The loop ends only when the response status is 93200. exec
 * stores the returned sync date after the loop, so an exception part way through leaves the
 * previous date, and the next sync asks from the same point again.
 */
package net.calmera.bookend.sdk.api;

import java.io.IOException;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.SyncAppMessageParam;
import net.calmera.bookend.sdk.db.table.MessageRecord;
import net.calmera.bookend.sdk.db.table.MessageTable;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.GetAppMessage;
import net.calmera.bookend.sdk.server.api.data.AppMessage;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Sync API Implementation.
 */
public class BookendSyncAppMessageImpl {

	// Private Field

	// 1回の要求で取得する最大件数 デフォルト50
	private static int DATA_MAX = 50;


	/**
	 * Set data max.
	 *
	 * @param data_max 1回の要求で取得する最大件数
	 */
	public static void setDataMax(int data_max) {
		// The new size applies to later syncs. A sync already running keeps the value it copied at
		// its start.
		DATA_MAX = data_max;
	}

	/**
	 * 同期処理を実行します。
	 *
	 * @param param SyncAppMessageParam パラメーター
	 * @throws BookendException 例外
	 */
	public static void exec(final SyncAppMessageParam param) throws BookendException {
		try {
			// Preferences come from the app context held by AppSetting, and the same instance is
			// later used to store the sync date.
			final Preferences pref = Preferences.getInstance(AppSetting.getInstance().app_context);

			// Parameterのnull check
			checkParameter(param);
			// Init Check
			ApiCommon.checkInitSDK();
			// オンラインが必要
			ApiCommon.checkOnline();

			// SyncAppMessage の処理を開始します。
			String syncDate = getAppMessage(param);

			// SyncDate を保持します。
			pref.setLastSyncDateAppMessage(syncDate);

		} catch(BookendException e) {
			// BookendException passes through unchanged. Any other failure, including IO, XML, API
			// and HTTP errors from the loop, becomes code 1.
			throw e;
		} catch(Exception e) {
			throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
		}
	}


	// Private Method

	private static void checkParameter(final SyncAppMessageParam param) throws BookendException {
		if (param == null) {
			throw new BookendException(2, "Parameter error: param is required.");
		}
	}


	/**
	 * getAppMessage()
	 *
	 * @return Sync Date
	 * @throws IOException IO Error
	 * @throws XmlPullParserException XML parse Error
	 * @throws ApiErrorException API error
	 * @throws HttpErrorException HTTP Error
	 */
	private static String getAppMessage(final SyncAppMessageParam param) throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
		final AppSetting setting = AppSetting.getInstance();
		final Preferences pref = Preferences.getInstance(setting.app_context);

		// getmessage data
		GetAppMessage.Param getApp_Param;
		GetAppMessage.Response getApp_Response;

		// The page size is copied once, so a setDataMax call during the loop cannot change it
		// between pages.
		final int dataMax = DATA_MAX;

		// データ取得範囲(オフセット)
		int offset = 0;

		// The do-while always sends at least one request, even when there is nothing new.
		do {
			getApp_Param = new GetAppMessage.Param();

			// ローカルから情報を取得してセットします
			getApp_Param.libraryID = pref.getLibraryID();
			getApp_Param.accessCode = pref.getAccessCode();
			getApp_Param.userID = pref.getUserID();
			// Every page sends the same last sync date, because the stored date changes only after
			// the whole loop finishes.
			getApp_Param.lastSyncDate = pref.getLastSyncDateAppMessage();

			// 取得件数を設定します
			getApp_Param.dataMax = dataMax;
			// The first request uses offset 0. Each later offset is taken from the previous
			// response rather than computed by adding dataMax.
			getApp_Param.offset = offset;
			// 圧縮フォーマットを true に設定します
			getApp_Param.compress = true;

			// サーバーからデータ取得を要求します
			getApp_Response = GetAppMessage.exec(getApp_Param, setting.environment, setting.network_setting);

			// A page with a null list saves nothing, but its offset and status still drive the
			// loop.
			if (getApp_Response.messageList != null) {
				// 取得データをパースしてDBに保存します
				for (AppMessage message : getApp_Response.messageList) {
					processMessage(message);
				}
			}

			// Offsetを更新します
			offset = getApp_Response.offset;

		// ステータスが 93200 になるまで要求し続けます
		} while(getApp_Response.status.intValue() != 93200);

		// SyncDateを返します(呼び出し元で保存します)
		return getApp_Response.lastSyncDate;
	}

	/**
	 * DBへの保存処理を行います。
	 *
	 * @param message 保存するメッセージ
	 */
	private static void processMessage(final AppMessage message) {
		final AppSetting setting = AppSetting.getInstance();

		// Each record is built fresh from the server fields, so a message already in the table has
		// all its fields replaced on update.
		MessageRecord record = new MessageRecord();
		record.setMessage_id(message.messageID);
		record.setTitle(message.title);
		record.setMessage_text(message.messageText);
		record.setNavigation_url(message.navigationURL);
		record.setNavigation_title(message.navigationTitle);
		record.setImage1_url(message.imageURL1);
		record.setImage1_link(message.linkURL1);
		record.setImage2_url(message.imageURL2);
		record.setImage2_link(message.linkURL2);
		record.setImage3_url(message.imageURL3);
		record.setImage3_link(message.linkURL3);
		record.setImage4_url(message.imageURL4);
		record.setImage4_link(message.linkURL4);
		record.setImage5_url(message.imageURL5);
		record.setImage5_link(message.linkURL5);
		record.setNotice_date(message.noticeDate);
		record.setPriority(message.priority);

		// 更新時は既読情報(view_date)のみ引き継ぎます
		MessageRecord old_record = MessageTable.selectByMessageID(setting.app_context, message.messageID);
		// Only the view date is carried over from an existing record, so a message the user has
		// already read stays read after a re-sync. A new message gets no view date from here.
		if (old_record != null) {
			record.setView_date(old_record.getView_date());
		}

		MessageTable.insertOrUpdate(setting.app_context, record);
	}


}
