/*
 * Holds the exact, case-sensitive strings used as request parameter names and, in some API
 * classes, as keys when reading replies. GetVersion, RegistMailAddress2, RegistRedeemCode and
 * Reset pass these constants into NameValuePair. GetVersion and RegistMailAddress2 also use some
 * of them to read values back out of the parsed response map. Changing a value therefore renames
 * the parameter on the wire for every class that uses it, and may also stop a reply field from
 * being found. The class holds constants only and has no behaviour.
 */
package net.calmera.bookend.sdk.server.api;

/**
 * API で使用するパラメータの名前が定義されています。
 */
public class ParamName {

    public static final String ACCESS_CODE = "AccessCode";

    public static final String APP_VERSION = "AppVersion";

    public static final String AUTHOR = "Author";

    public static final String AUTH_KEY = "AuthKey";

    public static final String AUTH_KEY_ID = "AuthKeyID";

    public static final String AWS_HEADERS = "AwsHeaders";

    public static final String BROWSE = "Browse";

    /**
     * RegistMailAddress2 reads its returned check code from the reply under this key.
     */
    public static final String CHECK_CODE = "CheckCode";

    public static final String CODE = "Code";

    public static final String COMPRESS = "Compress";

    public static final String CONTENTS_ID = "ContentsID";

    /**
     * Like CONTENT_TYPE, this is hyphenated like an HTTP header name, unlike the CamelCase names
     * around it.
     */
    public static final String CONTENT_MD5 = "Content-MD5";

    public static final String CONTENT_TYPE = "Content-Type";

    public static final String DATA_COUNT = "DataCount";

    public static final String DATA_MAX = "DataMax";

    public static final String DATE = "Date";

    public static final String DECRYPT_FILE_ALLOW = "DecryptFileAllow";

    public static final String DECRYPT_FILE_EMBED_DATA = "DecryptFileEmbedData";

    public static final String DISTRIBUTOR_NAME = "DistributorName";

    public static final String DISTRIBUTOR_URL = "DistributorUrl";

    public static final String DOWNLOAD_DATE = "DownloadDate";

    public static final String DOWNLOAD_ID = "DownloadID";

    public static final String DOWNLOADED = "Downloaded";

    public static final String FILE_TYPE = "FileType";

    public static final String HMAC = "HMAC";

    public static final String IP_ADDRESS = "IPAddress";

    public static final String KEYWORDS = "Keywords";

    public static final String LABEL_ID = "LabelID";

    public static final String LABEL_LAST_MODIFY = "LabelLastModify";

    public static final String LABEL_NAME = "LabelName";

    public static final String LANGUAGE = "Language";

    public static final String LAST_ACCESS_DATE = "LastAccessDate";

    public static final String LAST_MODIFY = "LastModify";

    public static final String LAST_SYNC_DATE = "LastSyncDate";

    /**
     * Shared as a request parameter by GetVersion, RegistRedeemCode and Reset.
     */
    public static final String LIBRARY_ID = "LibraryID";

    public static final String LICENSE_EXPIRY = "LicenseExpiry";

    public static final String LICENSE_INVALID_PLATFORM = "LicenseInvalidPlatform";

    public static final String LICENSE_MAX_BROWSE = "LicenseMaxBrowse";

    public static final String LICENSE_MAX_PRINT = "LicenseMaxPrint";

    public static final String LICENSE_MAX_SHARED_DEVICE = "LicenseMaxSharedDevice";

    public static final String LICENSE_OFFLINE = "LicenseOffliine";

    public static final String MAIL_ADDRESS = "MailAddress";

    public static final String NAME = "Name";

    public static final String NAVIGATE_MESSAGE = "NavigateMessage";

    public static final String NAVIGATE_URL = "NavigateUrl";

    public static final String NEW_USER_ID = "NewUserID";

    public static final String OFFSET = "Offset";

    public static final String ORG_USER_ID = "OrgUserID";

    public static final String OS = "OS";

    public static final String OS_VERSION = "OSVersion";

    /**
     * RegistMailAddress2 sends its owner number under this name.
     */
    public static final String OWNER_ID = "OwnerID";

    public static final String PATH = "Path";

    public static final String PIN = "PIN";

    public static final String PRINT = "Print";

    public static final String PROGRAM = "Program";

    public static final String SHARED_DEVICE = "SharedDevice";

    public static final String TITLE = "Title";

    public static final String TOKEN = "Token";

    public static final String UPDATED = "Updated";

    public static final String USER_ID = "UserID";

    /**
     * GetVersion uses this both to send the client version and to read the server's version from
     * the reply.
     */
    public static final String VERSION = "Version";

    public static final String VIEWER_VERSION = "ViewerVersion";

    public static final String WEB_SITE_HOST = "WebSiteHost";

    public static final String CREATE = "Create";

    /**
     * RegistMailAddress2 sends its update flag under this name as "true" or "false".
     */
    public static final String UPDATE = "Update";

    public static final String DELETE = "Delete";

    public static final String VERB = "Verb";

    /**
     * Differs from OWNER_ID in case and separator ("owner_id" vs "OwnerID"), so the two are not
     * interchangeable.
     */
    public static final String _OWNER_ID = "owner_id";

    /**
     * Reset sends its allReset flag under this name.
     */
    public static final String ALL_RESET = "AllReset";

}
