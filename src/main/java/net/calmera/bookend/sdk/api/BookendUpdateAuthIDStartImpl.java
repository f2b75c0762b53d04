/*
 * Starts changing the e-mail address used as the cloud library login. exec validates the request
 * and the SDK state in a fixed order, then asks the server to register the new address. Only after
 * that call succeeds does it store the address as a temporary mail address in preferences and
 * return the server's check code. Each rejection is a BookendException with its own code, and any
 * other failure is wrapped as code 1.
 */
package net.calmera.bookend.sdk.api;

import java.io.IOException;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.UpdateAuthIDStartParam;
import net.calmera.bookend.sdk.api.param.UpdateAuthIDStartResult;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.RegistMailAddress2;
import net.calmera.bookend.sdk.util.BookendUtil;

import org.xmlpull.v1.XmlPullParserException;

public class BookendUpdateAuthIDStartImpl {

	/**
	 * A null param or a null new_mail_address gives code 2; the address format is checked later,
	 * in exec.
	 */
	private static void checkParameter(UpdateAuthIDStartParam param)
			throws BookendException {
		if (param == null) {
			throw new BookendException(2,
					"Parameter error: param is required.");
		}
		if (param.new_mail_address == null) {
			throw new BookendException(2,
					"Parameter error: new_mail_address is required.");
		}
	}

	private static String updateMailAddress(String new_mail_address)
			throws IOException, XmlPullParserException, ApiErrorException,
			HttpErrorException, BookendException {
		AppSetting setting = AppSetting.getInstance();
		Preferences pref = Preferences.getInstance(setting.app_context);
		try {
			// The server's checkCode is the method's result. The user ID comes from preferences,
			// and the owner, environment and network settings come from AppSetting.
			return RegistMailAddress2.exec(
					pref.getUserID(), new_mail_address, true, setting.owner_id,
					setting.environment, setting.network_setting).checkCode;
		} catch (ApiErrorException e) {
			// 71001: このメールアドレスは登録できない
			if (e.getStatus() == 71001) {
				throw new BookendException(103,
						setting.app_context
								.getString(R.string.be_regist_mailaddress2_status_71001),
						e);
			}
			// Every other API status propagates unchanged, and exec then turns it into code 1.
			throw e;
		}
	}

	public static UpdateAuthIDStartResult exec(UpdateAuthIDStartParam param)
			throws BookendException {
		try {
			checkParameter(param);
			ApiCommon.checkInitSDK();
			AppSetting setting = AppSetting.getInstance();
			// 認証タイプ 1 = メールアドレス
			if (setting.getCloudLibraryAuthType() != 1) {
				throw new BookendException(100,
						"cloud library auth type is not e-mail address.");
			}
			ApiCommon.checkOnline();
			if (!setting.isCloudLibraryRegistered()) {
				throw new BookendException(
						101, "");
			}
			if (!BookendUtil.checkMailAddress(param.new_mail_address)) {
				throw new BookendException(102,
						setting.app_context
								.getString(R.string.be_mailaddress_false));
			}
			String check_code = updateMailAddress(param.new_mail_address);
			// Saved only after the server accepted the address, so a failed request leaves the
			// stored temporary address untouched.
			setting.setCloudLibraryTempEmail(param.new_mail_address);

			UpdateAuthIDStartResult result = new UpdateAuthIDStartResult();
			result.version = 1;
			result.check_code = check_code;
			return result;
		} catch (BookendException e) {
			throw e;
		} catch (Exception e) {
			throw new BookendException(1,
					"Unknown error: " + e.getMessage(), e);
		}
	}
}
