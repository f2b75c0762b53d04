/*
 * Holds the SDK's process-wide settings in one lazily created object. Init options and the viewer,
 * billing, mcbook, EPUB and reading-log groups are plain public fields, while cloud library values
 * sit behind accessors. Login data depend on the auth type and are read from or written to
 * Preferences through app_context, so app_context must be set before those accessors run. clear()
 * swaps in a fresh object with defaults, which resets field values but not what was written to
 * Preferences.
 */
package net.calmera.bookend.sdk.api.data;

import android.content.Context;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.param.StartViewContentParam;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.util.StringUtil;

public class AppSetting {

	private static AppSetting _this = null;

	// Init
	public boolean init = false;
	public int environment = 0;
	public int owner_id = 0;
	public String custom_name = null;
	/**
	 * Each new AppSetting, including one made by clear(), starts from NetworkSetting's default.
	 */
	public NetworkSetting network_setting = NetworkSetting.getDefaultSetting();
	public Context app_context = null;
	public boolean force_offline = false;
	public String s3_host_name = null;
	public String s3_bucket_name = null;
	public String app_name = null;
	public int icon_id = 0;
	public boolean delete_screen_shot = false;

	public int default_pdf_viewer = 0;
	public int pdf_viewer_type = 0;
	public int pdf_annotation_type = 0;
	public boolean pdf_annotation_custom_stamp = false;

	public int prohibit_emulator_and_rooted_device = 0;

	// 閲覧中のファイル情報
	public ViewContentInfo view_content_info = new ViewContentInfo();

	// viewer停止中の閲覧コンテンツ
	public StartViewContentParam suspended_start_view_param = null;

	// クラウド本棚関連情報 (認証タイプ 1 = メールアドレス, 2 = カスタム認証ID)
	private int cloud_library_auth_type = 1;
	/**
	 * These URL, FQDN, title and delete-flag values live only in this object, unlike the auth ID
	 * and temp e-mail, which are kept in Preferences.
	 */
	private String cloud_library_custom_auth_url = null;
	private String cloud_library_custom_auth_url_stg = null;
	private String cloud_library_custom_auth_url_user_stg = null;
	private String cloud_library_auth_id_title = null;
	private String cloud_library_cloud_front_fqdn = null;
	private String cloud_library_cloud_front_fqdn_stg = null;
	private boolean cloud_library_enable_delete_content = false;

	// 課金

	public InAppBilling billing = new InAppBilling();

	public MCBookSetting mcbook = new MCBookSetting();

	public EPUBViewerSetting epub_viewer_setting = new EPUBViewerSetting();

	public ReadingLogSetting reading_log = new ReadingLogSetting();

	// ---------------------------------------------

	public class ViewContentInfo {
		public boolean viewing = false;
		public ContentInfo content_info = null;
	}

	public class InAppBilling {
		public boolean enable = false;
		public String public_key = null;
	}

	public class MCBookSetting {
		/**
		 * A Boolean so it can stay null, a state separate from true and false.
		 */
		public Boolean auto_columns = null;
	}

	public class EPUBViewerSetting {

		public boolean hide_page_on_toc = false;
		public boolean hide_page_on_bookmark = false;
		public boolean hide_page_on_search_result = false;

		public boolean enable_freehand_drawing = false;
		public boolean show_toolbar_button_title = true;

		public int page_animation_type = 1;

		public boolean enable_text_marker = false;

	}

	public class ReadingLogSetting {
		public boolean enable = false;
		public String url_send_reading_log = "https://license.vendor.example/BookEnd/SendReadingLog";
		public String url_send_reading_log_stg = "https://licensedemo.vendor.example/BookEnd/SendReadingLog";
		public String url_send_reading_log_user_stg = "https://licensedemo.vendor.example/BookEnd/SendReadingLog";
	}

	private AppSetting() {
	}

	public int getCloudLibraryAuthType() {
		return cloud_library_auth_type;
	}

	public void setCloudLibraryAuthType(int type) {
		cloud_library_auth_type = type;
	}

	public boolean isCloudLibraryRegistered() {
		// Registered means the ID for the current auth type is non-empty in preferences. Any type
		// other than 1 or 2 throws IllegalArgumentException here, as it does in the ID getter and
		// setter below.
		switch (cloud_library_auth_type) {
		case 1:
			return StringUtil.isNotEmpty(getPref().getMailAddress());
		case 2:
			return StringUtil.isNotEmpty(getPref().getCustomAuthId());
		default:
			throw new IllegalArgumentException("invalid auth_type: " + cloud_library_auth_type);
		}
	}

	public String getCloudLibraryAuthID() {
		switch (cloud_library_auth_type) {
		case 1:
			return getPref().getMailAddress();
		case 2:
			return getPref().getCustomAuthId();
		default:
			throw new IllegalArgumentException("invalid auth_type: " + cloud_library_auth_type);
		}
	}

	public void setCloudLibraryAuthID(String auth_id) {
		switch (cloud_library_auth_type) {
		case 1:
			getPref().setMailAddress(auth_id);
			return;
		case 2:
			getPref().setCustomAuthId(auth_id);
			return;
		default:
			throw new IllegalArgumentException("invalid auth_type: " + cloud_library_auth_type);
		}
	}

	public String getCloudLibraryCustomAuthIdDispName() {
		return getPref().getCustomAuthIdDispName();
	}

	public void setCloudLibraryCustomAuthIdDispName(String name) {
		getPref().setCustomAuthIdDispName(name);
	}

	public String getCloudLibraryCustomAuthUrl() {
		return cloud_library_custom_auth_url;
	}

	public void setCloudLibraryCustomAuthUrl(String url) {
		cloud_library_custom_auth_url = url;
	}

	public String getCloudLibraryCustomAuthUrlStg() {
		return cloud_library_custom_auth_url_stg;
	}

	public void setCloudLibraryCustomAuthUrlStg(String url) {
		cloud_library_custom_auth_url_stg = url;
	}

	public String getCloudLibraryCustomAuthUrlUserStg() {
		return cloud_library_custom_auth_url_user_stg;
	}

	public void setCloudLibraryCustomAuthUrlUserStg(String url) {
		cloud_library_custom_auth_url_user_stg = url;
	}

	/**
	 * An explicit title wins. With none set, the title comes from a string resource chosen by auth
	 * type, and for a type other than 1 or 2 the result is null. Setting null restores this
	 * default.
	 */
	public String getCloudLibraryAuthIdTitle() {
		String title = cloud_library_auth_id_title;
		if (title == null) {
			switch (cloud_library_auth_type) {
			case 1:
				title = app_context.getString(R.string.be_mail_address);
				break;
			case 2:
				title = app_context.getString(R.string.be_user_name);
				break;
			}
		}
		return title;
	}

	public void setCloudLibraryAuthIdTitle(String title) {
		cloud_library_auth_id_title = title;
	}

	/**
	 * BookendUpdateAuthIDStartImpl writes the requested new address here; the registered address
	 * read by getCloudLibraryAuthID is left as it was.
	 */
	public String getCloudLibraryTempEmail() {
		return getPref().getTempMailAddress();
	}

	public void setCloudLibraryTempEmail(String mail) {
		getPref().setTempMailAddress(mail);
	}

	public String getCloudLibraryCloudFrontFQDN() {
		return cloud_library_cloud_front_fqdn;
	}

	public void setCloudLibraryCloudFrontFQDN(String cloud_library_cloud_front_fqdn) {
		this.cloud_library_cloud_front_fqdn = cloud_library_cloud_front_fqdn;
	}

	public String getCloudLibraryCloudFrontFQDNStg() {
		return cloud_library_cloud_front_fqdn_stg;
	}

	public void setCloudLibraryCloudFrontFQDNStg(String cloud_library_cloud_front_fqdn_stg) {
		this.cloud_library_cloud_front_fqdn_stg = cloud_library_cloud_front_fqdn_stg;
	}

	public boolean isCloudLibraryEnableDeleteContent() {
		return cloud_library_enable_delete_content;
	}

	public void setCloudLibraryEnableDeleteContent(boolean cloud_library_enable_delete_content) {
		this.cloud_library_enable_delete_content = cloud_library_enable_delete_content;
	}

	// ---------------------------------------------

	public static AppSetting getInstance() {
		// Created on the first call; app_context and the other fields keep their defaults until
		// the caller fills them.
		if (_this == null) {
			_this = new AppSetting();
		}
		return _this;
	}

	public static void clear() {
		// Later getInstance calls return the new object, while references held to the old one keep
		// their values.
		_this = new AppSetting();
	}

	/**
	 * Looks up Preferences on every call, using whatever app_context holds at that moment.
	 */
	private Preferences getPref() {
		return Preferences.getInstance(app_context);
	}

}
