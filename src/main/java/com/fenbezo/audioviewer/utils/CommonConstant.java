package com.fenbezo.audioviewer.utils;

public final class CommonConstant {

    public static final int CONNECTION_DISCONNECTED = 0;
    public static final int CONNECTION_WIFI = 1;
    public static final int CONNECTION_3G = 2;
    /**
     * With no initializer this starts at 0, and any class can read or change it, just like
     * CURRENT_POSITION and IS_PLAY below.
     */
    public static int CURRENT_AUDIO;

    public static int CURRENT_POSITION = 0;
    public static boolean IS_PLAY = false;
    public static final String NOTIFICATION = "NOTIFICATION";
    public static final String SERIALIZE_LIST = "Hello";
    public static final String MEDIA_PLAYER_SERVICE = "MediaPlayerService";
    //DOWNLOAD SERVICE COMMAND
    public static final int LIST_PURCHASED = 4;
    /**
     * These codes are separate from the CONNECTION_* set above. Disconnected is -1 here but 0
     * there, so a value from one set must not be compared with the other.
     */
    public final static int WIFICONNECT = 1;
    public final static int MOBILECONNET = 2;
    public final static int DISCONNECT = -1;
    /**
     * 512 * 1024 = 524288 bytes.
     */
    public static final int BUFFER = 512 * 1024;
    public static final String LOAD_WAIT_TEXT = "LOADING....";
    public static final String FOLDER_DECRYPT = "/_decrypt";
    public static final String FOLDER_DATA = "/OEBPS";
    public static final String ACTION_HTML = ".com";
    public static final String PLAYING = "PLAYING";
    public static final String PARA_ACTIONLINK = "actionlink";
    public static final String PARA_PACKAGE = "MyPackage";
    public static final String ACTION_NEXT = "audio://play/next";
    public static final String ACTION_PREVIOUS = "audio://play/prev";
    public static final String ACTION_STOP = "audio://stop";
    /**
     * ACTION_PLAY is a prefix of ACTION_NEXT and ACTION_PREVIOUS, so the actions can only be told
     * apart by exact equality, not by a prefix test.
     */
    public static final String ACTION_PLAY = "audio://play";
    public static final String ACTION_PAUSE = "audio://pause";
    public static final String ACTION_RESUME = "audio://resume";
    /**
     * This field and EXTRACT_DIR, ZIP_FILE and SETTING_FILE are non-final and start empty until
     * code assigns them.
     */
    public static String PASS = "";
    public static final String WS_URL = "http://203.0.113.10/mMediaV2/Service.svc";
    public static String EXTRACT_DIR = "";
    public static String ZIP_FILE = "";
    public static String SETTING_FILE = "";
    public static final String SHARE_PREFERENCE_MMEDIA = "sharePrefsMedia";
    public final static String MUSIC_IS_DECRYPTING = "Music is decrypting";
}
