/*
 * Applies one setting write, chosen by a numeric code, to the process-wide AppSetting object, or
 * for one code to the persisted Preferences. exec first validates the parameter with
 * checkInitParam, which also fills in a missing context. It then dispatches on the code and
 * converts the string value with strToInt or strToBool. Read-only codes fail with status 100 and
 * proxy codes fail with status 2. Codes the switch does not list are ignored without error. Any
 * other exception, such as a non-numeric value, is wrapped as status 1.
 */
package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.SettingCode;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.SetSettingParam;
import net.calmera.bookend.sdk.prefs.Preferences;

public class BookendSetSettingImpl {
    public static void exec(SetSettingParam param) throws BookendException {
        try {
            // Must run before Preferences.getInstance, because it replaces a null app_context with
            // the one held by AppSetting.
            checkInitParam(param);
            AppSetting appSetting = AppSetting.getInstance();
            // Preferences is only written by the READING_LOG_ON case; every other case changes the
            // in-memory AppSetting.
            Preferences prefs = Preferences.getInstance(param.app_context);

            // Each case converts param.value into the type of its target field, so a value with
            // the wrong format fails inside the converter rather than at the assignment.
            switch (param.code) {
                // Shelf
                case SettingCode.INIT_APP:
                case SettingCode.LIBRARY_ID:
                case SettingCode.USER_ID:
                case SettingCode.ACCESS_CODE:
                case SettingCode.PUSH_TOKEN:
                    // These values can be read but never written through this method, so the
                    // caller gets status 100 instead of a silent no-op.
                    throw new BookendException(100, "this setting is read only.");

                case SettingCode.ENVIEONMENT:
                    // checkInitParam has already rejected a null value, so strToInt's null branch
                    // is not reached here. A non-numeric string throws NumberFormatException,
                    // which the generic catch turns into status 1.
                    appSetting.environment = strToInt(param.value, false);
                    break;

                case SettingCode.OWNER_ID:
                    appSetting.owner_id = strToInt(param.value, false);
                    break;

                case SettingCode.CUSTOM_NAME:
                    appSetting.custom_name = param.value;
                    break;

                case 8:
                    appSetting.prohibit_emulator_and_rooted_device = strToInt(param.value, false);
                    break;

                case SettingCode.DEFAULT_PDF_VIEWER:
                    appSetting.default_pdf_viewer = strToInt(param.value, false);
                    break;

                case SettingCode.PDF_VIEWER_TYPE:
                    appSetting.pdf_viewer_type = strToInt(param.value, false);
                    break;

                case SettingCode.PDF_ANNOTATION_TYPE:
                    appSetting.pdf_annotation_type = strToInt(param.value, false);
                    break;

                case SettingCode.PDF_ANNOTATION_CUSTOM_STAMP:
                    // strToBool treats only the exact string "1" as true. For example, "true",
                    // "01" or "" all store false.
                    appSetting.pdf_annotation_custom_stamp = strToBool(param.value, false);
                    break;

                // MC Book
                case SettingCode.MCBOOK_AUTO_COLUMUNS:
                    // The true flag would allow a null result, but a null value never gets this
                    // far, so the field always receives true or false.
                    appSetting.mcbook.auto_columns = strToBool(param.value, true);
                    break;

                // Epub Viewer
                case SettingCode.EPUB_HIDE_PAGE_ON_TOC:
                    appSetting.epub_viewer_setting.hide_page_on_toc = strToBool(param.value, true);
                    break;

                case SettingCode.EPUB_HIDE_PAGE_ON_BOOKMARK:
                    appSetting.epub_viewer_setting.hide_page_on_bookmark = strToBool(param.value, true);
                    break;

                case SettingCode.EPUB_HIDE_PAGE_ON_SEARCH_RESULT:
                    appSetting.epub_viewer_setting.hide_page_on_search_result = strToBool(param.value, true);
                    break;

                case SettingCode.EPUB_ENABLE_FREEHAND_DRAWING:
                    appSetting.epub_viewer_setting.enable_freehand_drawing = strToBool(param.value, true);
                    break;

                case SettingCode.EPUB_ENABLE_TEXT_MARKER:
                    appSetting.epub_viewer_setting.enable_text_marker = strToBool(param.value, true);
                    break;

                case SettingCode.EPUB_SHOW_TOOLBAR_BUTTON_TITLE:
                    appSetting.epub_viewer_setting.show_toolbar_button_title = strToBool(param.value, true);
                    break;

                case SettingCode.EPUB_PAGE_ANIMATION_TYPE:
                    appSetting.epub_viewer_setting.page_animation_type = strToInt(param.value, false);
                    break;

                case SettingCode.PROXY_SERVER_TYPE:
                case SettingCode.PROXY_SERVER_HOST:
                case SettingCode.PROXY_SERVER_PORT:
                case SettingCode.PROXY_SERVER_AUTH_USERNAME:
                case SettingCode.PROXY_SERVER_AUTH_PASSWORD:
                    // Proxy codes are refused with status 2, the same status used for parameter
                    // errors, so callers cannot tell the two apart by status alone.
                    throw new BookendException(2, "unsupported setting.");

                // Network
                case SettingCode.NETWORK_TIMEOUT:
                    appSetting.network_setting.timeout = strToInt(param.value, false);
                    break;

                case SettingCode.NETWORK_RETRY_COUNT:
                    appSetting.network_setting.retry_count = strToInt(param.value, false);
                    break;

                case SettingCode.NETWORK_RETRY_WAIT:
                    appSetting.network_setting.retry_interval = strToInt(param.value, false);
                    break;

                // In-App Billing
                case 200:
                    appSetting.billing.enable = strToBool(param.value, false);
                    break;

                case 201:
                    appSetting.billing.public_key = param.value;
                    break;

                case SettingCode.READING_LOG:
                    appSetting.reading_log.enable = strToBool(param.value, false);
                    break;

                case SettingCode.READING_LOG_ON:
                    // This is the only case that persists its value through Preferences instead of
                    // changing AppSetting in memory.
                    prefs.setReadingLog(strToBool(param.value, false));
                    break;

                case SettingCode.READING_LOG_URL:
                    appSetting.reading_log.url_send_reading_log = param.value;
                    break;

                case SettingCode.READING_LOG_URL_STG:
                    appSetting.reading_log.url_send_reading_log_stg = param.value;
                    break;

                case SettingCode.READING_LOG_URL_USER_STG:
                    appSetting.reading_log.url_send_reading_log_user_stg = param.value;
                    break;

                // Cloud Library
                case SettingCode.CLOUD_LIB_AUTH_TYPE:
                    // Cloud-library values go through AppSetting setters rather than direct field
                    // writes.
                    appSetting.setCloudLibraryAuthType(strToInt(param.value, false));
                    break;

                case SettingCode.CLOUD_LIB_REGISTERED:
                    // Read-only, like the codes at the top of the switch, and rejected with status
                    // 100.
                    throw new BookendException(100, "this setting is read only.");

                case SettingCode.CLOUD_LIB_AUTH_ID:
                    appSetting.setCloudLibraryAuthID(param.value);
                    break;

                case SettingCode.CLOUD_LIB_AUTH_ID_TITLE:
                    appSetting.setCloudLibraryAuthIdTitle(param.value);
                    break;

                case SettingCode.CLOUD_LIB_AUTH_ID_DISP_NAME:
                    appSetting.setCloudLibraryCustomAuthIdDispName(param.value);
                    break;

                case SettingCode.CLOUD_LIB_AUTH_URL:
                    appSetting.setCloudLibraryCustomAuthUrl(param.value);
                    break;

                case SettingCode.CLOUD_LIB_AUTH_URL_STG:
                    appSetting.setCloudLibraryCustomAuthUrlStg(param.value);
                    break;

                case SettingCode.CLOUD_LIB_AUTH_URL_USER_STG:
                    appSetting.setCloudLibraryCustomAuthUrlUserStg(param.value);
                    break;

                case SettingCode.CLOUD_LIB_CLOUD_FRONT_URL:
                    appSetting.setCloudLibraryCloudFrontFQDN(param.value);
                    break;

                case SettingCode.CLOUD_LIB_CLOUD_FRONT_URL_STG:
                    appSetting.setCloudLibraryCloudFrontFQDNStg(param.value);
                    break;

                case SettingCode.CLOUD_LIB_ENABLE_DELETE_CONTENT:
                    appSetting.setCloudLibraryEnableDeleteContent(strToBool(param.value, false));
                    break;

                // Codes the switch does not list are accepted and change nothing.
                default:
                    break;
            }
        } catch (BookendException e) {
            // Rethrown unchanged so that statuses such as 100 or 2 are not replaced by the generic
            // status 1 below.
            throw e;
        } catch (Exception e) {
            // Wraps unexpected failures, keeping the cause. For example, value "abc" for a numeric
            // code becomes "Unknown error: " plus the NumberFormatException message.
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }

    /**
     * Checks the rules that every call must meet: a non-null param, a code greater than zero, and
     * a non-null value. A code of 0 or below fails with status 2.
     */
    private static void checkInitParam(SetSettingParam param) throws BookendException {
        if (param == null)
            throw new BookendException(2, "Parameter error: InitParam is required.");
        if (param.code <= 0)
            throw new BookendException(2, "Parameter error: invalid code value.");
        if (param.value == null)
            throw new BookendException(2, "Parameter error: vlaue is required.");
        // Writes the fallback context back into the caller's param object, so the caller sees the
        // change after the call.
        if (param.app_context == null)
            param.app_context = AppSetting.getInstance().app_context;
    }

    /**
     * Returns null only when the value is null and is_null_valid is true; otherwise a null value
     * fails with status 2.
     */
    private static Integer strToInt(String value, boolean is_null_valid) throws BookendException {
        if (value == null) {
            if (is_null_valid == false)
                throw new BookendException(2, "this setting cannot be NULL.");
            else
                return null;
        }
        // Integer.valueOf accepts an optional sign and decimal digits only. For example, "-3"
        // gives -3, while " 5", "" or "3000000000" (beyond int range) throw NumberFormatException.
        return Integer.valueOf(value);
    }

    /**
     * Uses the same null rule as strToInt.
     */
    private static Boolean strToBool(String value, boolean is_null_valid) throws BookendException {
        if (value == null) {
            if (is_null_valid == false)
                throw new BookendException(2, "this setting cannot be NULL.");
            else
                return null;
        }
        // compareTo returning 0 means an exact match with "1", which gives true; any other
        // non-null string gives false.
        return value.compareTo("1") == 0;
    }
}
