package net.calmera.bookend.util;

import android.content.Context;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.CloudLibraryType;
import net.calmera.bookend.sdk.util.StringUtil;

/**
 * @brief カスタマイズ機能の為に組み込んだリソースを取得する
 */
public class CustomAppUtil {
    /**
     * オーナーIDを取得
     * @return オーナーID
     */
    public static int getOwnerID(Context context) {
        // The resource must hold a plain decimal integer. An empty or non-numeric value throws
        // NumberFormatException instead of falling back to a default.
        String strOwnerId = context.getString(R.string.owner_id);
        int nOwnerId = Integer.parseInt(strOwnerId);
        return nOwnerId;
    }

    /**
     * アプリカスタム名を取得
     * @return アプリカスタム名
     */
    public static String getCustomName(Context context) {
        return context.getString(R.string.custom_name);

    }

    /**
     * ヘルプURL
     * @param context 呼び出し元アクティビティ
     * @return URL
     */
    public static String getHelpURL( Context context ) {
        return context.getString(R.string.help_url);
    }

    /**
     * Cloud Library種別を取得
     * @return Cloud Library種別
     */
    public static CloudLibraryType getCloudLibraryType(Context context) {
        String value = context.getString(R.string.cloud_library_type);
        // An empty resource means no customization and yields DEFAULT. Any non-empty value must be
        // an integer, or parseInt throws before fromValue runs.
        if (value.length() > 0) {
            return CloudLibraryType.fromValue(Integer.parseInt(value));
        }
        return CloudLibraryType.DEFAULT;
    }

    /**
     * 引数に適したCloudLibraryURLを返す
     * @param context コンテキスト
     * @param isStaging ステージング環境フラグ
     * @return CloudLibraryURL
     */
    public static String getCloudLibraryUrl(Context context, boolean isStaging){
        // Only the isStaging flag decides here. The two URLs come from separate resources, so both
        // must be filled in for a build that can run in either mode.
        return isStaging ? context.getString(R.string.cloud_library_url_stg) : context.getString(R.string.cloud_library_url);
    }

    /**
     * ストアボタンが非表示か
     * @param context android Context
     * @return 非表示ならtrue
     */
    public static boolean isHideStoreButton(Context context) {
        // Only the exact string "1" hides the button. "true", " 1" or an empty value all leave it
        // shown.
        return context.getString(R.string.store_flag).equals("1");
    }

    /**
     * Cloud Libraryが非表示か
     * @param context android Context
     * @return Cloud Libraryパネルが非表示ならtrue
     */
    public static boolean isHideCloudLibraryButton(Context context) {
        // The same exact "1" rule as the store button applies here.
        return context.getString(R.string.webshelf_btn_flag).equals("1");
    }

    /**
     * Cloud Library登録誘導フラグ
     * @param context android Context
     * @return Cloud Library登録誘導フラグ
     */
    public static boolean getSuggestRegisteringCloudLibrary(Context context) {
        String value = context.getString(R.string.suggest_registering_cloudlibrary);
        // This flag is parsed as a number, not compared as text. "01" counts as on here but would
        // count as off in the flags that use equals("1"). An empty value throws
        // NumberFormatException instead of reading as off.
        return value != null && Integer.parseInt(value) == 1;
    }

    /**
     * ライセンスの公開鍵
     * @param context android Context
     * @return ライセンスの公開鍵
     */
    public static String getInAppBillingPublicKey(Context context) { return context.getString(R.string.inAppBilling_publicKey); }

    /**
     * ネットワークタイムアウト値
     * @param context android Context
     * @return ネットワークタイムアウト値
     */
    public static String getNetworkTimeout(Context context) {return context.getString(R.string.network_timeout); }

    /**
     * ネットワークリトライ回数
     * @param context android Context
     * @return ネットワークリトライ回数
     */
    public static String getNetworkRetryCount(Context context) {return context.getString(R.string.network_retry_count); }

    /**
     * ネットワークリトライ間隔
     * @param context android Context
     * @return ネットワークリトライ間隔
     */
    public static String getNetworkRetryInterval(Context context) {return context.getString(R.string.network_retry_interval); }

    /**
     * MCBook自動段組み継続
     * @param context android Context
     * @return MCBook自動段組み継続
     */
    public static String getMCBookOptionAutoColumns(Context context) {return context.getString(R.string.mcb_opt_autocolumns); }

    /**
     * アプリ名
     * @param context android Context
     * @return アプリ名のstring.xml設定
     */
    public static String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * VNERING登録誘導ダイアログタイトル
     * @param context android Context
     * @return タイトル文字列/デフォルトは空
     */
    public static String getSuggestRegisteringCloudLibraryTitle(Context context) {
        String result = context.getString(R.string.suggest_registering_cloudlibrary_title);
        // The null guard means callers always get a non-null string. Empty tells the caller to use
        // its own default.
        if (result == null) result = "";
        return result;
    }

    /**
     * VNERING登録誘導ダイアログ本文
     * @param context android Context
     * @return 本文文字列/デフォルトは空
     */
    public static String getSuggestRegisteringCloudLibraryMsg(Context context) {
        String result = context.getString(R.string.suggest_registering_cloudlibrary_msg);
        // Same non-null guarantee as the dialog title.
        if (result == null) result = "";
        return result;
    }

    /**
     * VNERING認証IDのカスタムタイトル(VNERING以外の設定)
     * @param context android Context
     * @return タイトル文字列/空の場合は汎用な名称使用
     */
    public static String getCustomAuthIdTitle(Context context) {
        String result = context.getString(R.string.auth_id_title);
        // Empty means no custom title is set, and the caller falls back to the generic name.
        if (result == null) result = "";
        return result;
    }

    /**
     * 読書ログ機能が有るかどうか
     * @param context android Context
     * @return 読書ログ機能が有ればtrue
     */
    public static boolean hasReadingLogFunc(Context context) {
        String value = context.getString(R.string.reading_log_flag);
        // Parsed as a number like the registration-suggestion flag. "01" is on, and an empty value
        // throws.
        return value != null && Integer.parseInt(value) == 1;
    }

    /**
     * 読書ログ開始時に通知だすかどうか
     * @param context android Context
     * @return 読書ログ開始時に通知だすかどうか
     */
    public static boolean getReadingLogShowNotify(Context context) {
        String value = context.getString(R.string.reading_log_show_notify);
        // Same numeric parsing as the reading log flag.
        return value != null && Integer.parseInt(value) == 1;
    }

    /**
     * カスタム読書ログ確認ダイアログ・タイトル
     * @param context android Context
     * @return タイトル文字列/デフォルトは読書ログ確認ダイアログ・タイトル
     */
    public static String getReadingLogConfirmDialogTitle(Context context) {
        String result = context.getString(R.string.custom_reading_log_dialog_title);
        // An empty custom text counts as unset and falls back to the built-in dialog title.
        // Customizing is therefore opt-in per string.
        if (result == null || result.isEmpty()) result = context.getString(R.string.reading_log_dialog_title);
        return result;
    }

    /**
     * カスタム読書ログ確認ダイアログ・本文
     * @param context android Context
     * @return タイトル文字列/デフォルトは読書ログ確認ダイアログ・本文
     */
    public static String getReadingLogConfirmDialogMessage(Context context) {
        String result = context.getString(R.string.custom_reading_log_dialog_body);
        // Same empty-means-default fallback as the title.
        if (result == null || result.isEmpty()) result = context.getString(R.string.reading_log_dialog_body);
        return result;
    }

    /**
     * カスタム読書ログ確認ダイアログ・YESボタン
     * @param context android Context
     * @return タイトル文字列/デフォルトは読書ログ確認ダイアログYESボタン
     */
    public static String getReadingLogConfirmDialogButtonYes(Context context) {
        String result = context.getString(R.string.custom_reading_log_dialog_yes);
        // Same empty-means-default fallback as the title.
        if (result == null || result.isEmpty()) result = context.getString(R.string.reading_log_dialog_yes);
        return result;
    }

    /**
     * カスタム読書ログ確認ダイアログ・Noボタン
     * @param context android Context
     * @return タイトル文字列/デフォルトは読書ログ確認ダイアログNoボタン
     */
    public static String getReadingLogConfirmDialogButtonNo(Context context) {
        String result = context.getString(R.string.custom_reading_log_dialog_no);
        // Same empty-means-default fallback as the title.
        if (result == null || result.isEmpty()) result = context.getString(R.string.reading_log_dialog_no);
        return result;
    }

    /**
     * 読書ログ送信先URL取得
     * @param context android Context
     * @return 読書ログ送信先URL
     */
    public static String getReadingLogUrl(Context context) {
        return context.getString(R.string.reading_log_url);
    }

    /**
     * 読書ログ送信先URL取得(ステージング)
     * @param context android Context
     * @return 読書ログ送信先URL(ステージング)
     */
    public static String getReadingLogUrlStg(Context context) {
        return context.getString(R.string.reading_log_url_stg);
    }

    /**
     * 読書ログ送信先URL取得(顧客ステージング)
     * @param context android Context
     * @return 読書ログ送信先URL(顧客ステージング)
     */
    public static String getReadingLogUrlCustomerStg(Context context) {
        return context.getString(R.string.reading_log_url_customer_stg);
    }

    /**
     * スプラッシュ画像の背景色取得
     * @param context android Context
     * @return splash_background_colorの値(int)
     */
    public static int getSplashBackgroundColor(Context context) {
        String colorStr = context.getString(R.string.splash_background_color);
        // Opaque black is used when the resource is empty.
        int color = 0xFF000000;
        if (StringUtil.isNotEmpty(colorStr)) {
            // The first character, expected to be '#', is dropped and the rest is read as hex
            // ARGB. Long is needed because "FF336699" exceeds Integer.MAX_VALUE. The int cast
            // keeps the low 32 bits: "#FF336699" gives 4281558681, which becomes -13408615
            // (0xFF336699). A six-digit "#336699" gives alpha 0, so the color is fully
            // transparent.
            color = (int)Long.parseLong(colorStr.substring(1), 16);
        }
        return color;
    }

    /**
     * Novatium登録時のメールアドレスをMDMから取得するかどうか
     * @param context android Context
     * @return 取得するならtrue
     */
    public static boolean getNovatiumGetEmailFromMDM(Context context) {
        String enable = context.getString(R.string.novatium_get_email_from_mdm);
        // Like every equals("1") flag, null, empty or any other text reads as off.
        return enable != null && enable.equals("1");
    }

    /**
     * WebLibで認証済みメールアドレスを利用するかどうか
     * @param context android Context
     * @return 利用するならtrue
     */
    public static boolean getWeblibUseAuthorizedEmail(Context context) {
        String enable = context.getString(R.string.weblib_use_authorized_email);
        return enable != null && enable.equals("1");
    }

    /**
     * カスタマイズされたPDFビューア種別を取得する
     * @param context android Context
     * @return 種別 (0:無効)
     */
    public static int getPdfViewerType(Context context) {
        String typestr = context.getString(R.string.pdf_viewer_type);
        int pdfViewerType = 0;
        if ( StringUtil.isNotEmpty(typestr) ) {
            // Empty means 0, which disables the custom viewer. A non-empty value must be an
            // integer or parseInt throws.
            pdfViewerType = Integer.parseInt(typestr);
        }
        return pdfViewerType;
    }

    /**
     * プライバシーポリシーに同意必須とするかどうかを取得
     * @param context android Context
     * @return 同意必須とするならtrue
     */
    public static boolean getRequiredPrivacyPolicy(Context context) {
        String enable = context.getString(R.string.custom_require_privacy_policy);
        return enable != null && enable.equals("1");
    }

    /**
     * プライバシーポリシーのURL取得
     * @param context android Context
     * @return URL
     */
    public static String getPrivacyPolicyUrl(Context context) {
        String url = context.getString(R.string.custom_privacy_policy_url);
        // An empty resource falls back to a fixed built-in policy page, so this never returns
        // empty.
        if (StringUtil.isEmpty(url)) url = "http://www.app-vendor.example/policy/ios_policy.html";
        return url;
    }

    /**
     * アプリメッセージ機能を有効にするかどうかを取得
     * @param context android Context
     * @return 有効にするならtrue
     */
    public static boolean isEnableAppMessage(Context context) {
        String enable = context.getString(R.string.enable_app_message);
        return enable != null && enable.equals("1");
    }

    /**
     * CloudFront FQDN取得
     * @param context android Context
     * @return CloudFront FQDN
     */
    public static String getCloudFrontFQDN(Context context) {
        return context.getString(R.string.cloud_front_fqdn);
    }

    /**
     * CloudFront FQDN取得(ステージング)
     * @param context android Context
     * @return CloudFront FQDN(ステージング)
     */
    public static String getCloudFrontFQDNStg(Context context) {
        return context.getString(R.string.cloud_front_fqdn_stg);
    }

    /**
     * PDFアノテーションの種別を取得
     * @param context android Context
     * @return 種別
     * <br>0:使用しない
     * <br>1:アノテーションペイント
     * <br>2:スタンプのみ
     */
    public static int getPdfAnnotationType(Context context) {
        String typestr = context.getString(R.string.pdf_annotation_type);
        int pdfAnnotationType = 0;
        if ( StringUtil.isNotEmpty(typestr) ) {
            // Empty means 0, which is not used. Values follow the list in the method comment.
            pdfAnnotationType = Integer.parseInt(typestr);
        }
        return pdfAnnotationType;
    }

    /**
     * PDFアノテーションのスタンプを独自のものを使うかを取得
     * @param context android Context
     * @return 独自のものを使うならtrue
     */
    public static boolean isPdfAnnotationUseCustomStamp(Context context) {
        String enable = context.getString(R.string.pdf_annotation_custom_stamp);
        return enable != null && enable.equals("1");
    }

    /**
     * Cloud Libraryから削除を使用可能にするかどうかを取得
     * @param context android Context
     * @return 使用可能にするならtrue
     */
    public static boolean isEnableDeleteFromCloudLibrary(Context context) {
        String enable = context.getString(R.string.delete_from_cloud_library);
        return enable != null && enable.equals("1");
    }

    /**
     * エミュレータと脱獄/ルートをチェックしアプリの起動を制限するかどうかの設定を取得
     * @param context android Context
     * @return 取得する def:0
     * <br>0:しない
     * <br>1:脱獄/ルートの端末での起動を規制する
     * <br>2:エミュレータ上での起動を規制する
     * <br>3:脱獄/ルートの端末およびエミュレータ上での起動を規制する
     */
    public static int getProhibitEmulatorAndRootedDevice(Context context) {
        String typestr = context.getString(R.string.prohibit_emulator_and_rooted_device);
        int rootedDevice = 0;
        if ( StringUtil.isNotEmpty(typestr) ) {
            // Empty means 0, no restriction. Per the method comment, 3 combines the restrictions
            // of 1 and 2.
            rootedDevice = Integer.parseInt(typestr);
        }
        return rootedDevice;
    }

    /**
     * 目次画面でEPubのページ番号を非表示にするかどうかを取得
     * @param context android Context
     * @return 非表示にするならtrue
     */
    public static boolean getEpubHidePageOnToc(Context context) {
        String enable = context.getString(R.string.epub_hide_page_on_toc);
        return enable != null && enable.equals("1");
    }

    /**
     * ブックマーク画面でEPubのページ番号を非表示にするかどうかを取得
     * @param context android Context
     * @return 非表示にするならtrue
     */
    public static boolean getEpubHidePageOnBookmark(Context context) {
        String enable = context.getString(R.string.epub_hide_page_on_bookmark);
        return enable != null && enable.equals("1");
    }

    /**
     * 検索結果でEPubのページ番号を非表示にするかどうかを取得
     * @param context android Context
     * @return 非表示にするならtrue
     */
    public static boolean getEpubHidePageOnSearchResult(Context context) {
        String enable = context.getString(R.string.epub_hide_page_on_search_result);
        return enable != null && enable.equals("1");
    }

    /**
     * 手書き描画を有効にするかどうかを取得
     * @param context android Context
     * @return 有効にするならtrue
     */
    public static boolean getEpubEnableFreehandDrawing(Context context) {
        String enable = context.getString(R.string.epub_enable_freehand_drawing);
        return enable != null && enable.equals("1");
    }

    /**
     * マーカーを有効にするかどうかを取得
     * @param context android Context
     * @return 有効にするならtrue
     */
    public static boolean getEpubEnableTextMarker(Context context) {
        String enable = context.getString(R.string.epub_enable_text_marker);
        return enable != null && enable.equals("1");
    }

    /**
     * BE Passを有効にするかどうかを取得
     * @param context android Context
     * @return 有効にするならtrue
     */
    public static boolean getEnableBEPass(Context context) {
        String enable = context.getString(R.string.enable_bepass);
        return enable != null && enable.equals("1");
    }

    /**
     * Cloud Library切り替えボタンを表示するかどうかを取得
     * @param context android Context
     * @return 有効にするならtrue
     */
    public static boolean isShowSwitchCloudLibraryButton(Context context) {
        String enable = context.getString(R.string.beopt_show_switch_cloud_library_button);
        return enable != null && enable.equals("1");
    }
}
