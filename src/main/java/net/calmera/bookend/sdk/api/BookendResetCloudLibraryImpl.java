/*
 * Resets the registered cloud library on the server, then rebuilds local data while keeping stored
 * messages. exec requires a registered library. It then calls reset, which sends Reset with
 * allReset for the stored library ID, and reactivate, which sends Activate2 with the library, user
 * and owner IDs and saves the returned access code. Next it calls ApiCommon.getVersion. Finally it
 * copies every message record, clears app data with RESET_BY_MYSELF and reinserts the copies.
 */
package net.calmera.bookend.sdk.api;

import java.io.IOException;
import java.util.ArrayList;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.ResetCloudLibraryParam;
import net.calmera.bookend.sdk.db.table.MessageRecord;
import net.calmera.bookend.sdk.db.table.MessageTable;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.Activate2;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.Reset;

import org.xmlpull.v1.XmlPullParserException;

public class BookendResetCloudLibraryImpl {
    public static void exec(ResetCloudLibraryParam param) throws BookendException {

        try {
            checkParameter(param);
            ApiCommon.checkInitSDK();
            ApiCommon.checkOnline();

            AppSetting appSetting = AppSetting.getInstance();
            if( !appSetting.isCloudLibraryRegistered() ) {
                throw new BookendException(100,
                        "cloud library not registered.");
            }

            // reset must succeed before reactivate runs. A failure in either one stops exec before
            // any local data is read or cleared.
            reset();
            reactivate();

            ApiCommon.getVersion();

            // 端末に保存しているメッセージを退避しておく
            ArrayList<MessageRecord> message_records_back = MessageTable.selectAll(appSetting.app_context);

            // DBをいったんクリアする
            ApiCommon.resetAppData(appSetting.app_context, ApiCommon.ResetType.RESET_BY_MYSELF);

            // 退避していたメッセージをinsertする
            for( MessageRecord record : message_records_back ) {
                // Each saved record is put back after the clear. An empty list means nothing is
                // reinserted.
                MessageTable.insertOrUpdate(appSetting.app_context, record);
            }

        } catch( BookendException e ) {
            throw e;
        } catch( Exception e ) {
            throw new BookendException(1,
                    "Unknown error: " + e.getMessage(), e);
        }
    }

    private static void checkParameter(ResetCloudLibraryParam param) throws BookendException {
        if( param == null ) {
            throw new BookendException(2,
                    "Parameter error: param is required.");
        }
    }

    /**
     * Status 22012 becomes code 101 with an empty message. Other statuses propagate, and exec
     * wraps them as code 1.
     */
    private static void reset() throws HttpErrorException, IOException, ApiErrorException, XmlPullParserException, BookendException {
        AppSetting appSetting = AppSetting.getInstance();
        Preferences pref = Preferences.getInstance(appSetting.app_context);
        Reset.Param p = new Reset.Param();
        p.libraryID = pref.getLibraryID();
        p.allReset = true;

        try {
            Reset.exec(p, appSetting.environment, appSetting.network_setting);
        } catch ( ApiErrorException e ) {
            if( e.getStatus() == 22012 ) {
                throw new BookendException(101,
                        "" );
            } else {
                throw e;
            }
        }
    }

    /**
     * The access code returned by Activate2 replaces the stored one. Later requests built from
     * Preferences, such as redeem-code registration, read this stored value.
     */
    private static void reactivate() throws HttpErrorException, IOException, ApiErrorException, XmlPullParserException {
        AppSetting appSetting = AppSetting.getInstance();
        Preferences pref = Preferences.getInstance(appSetting.app_context);
        Activate2.Param param = new Activate2.Param();
        param.libraryID = pref.getLibraryID();
        param.userID = pref.getUserID();
        param.ownerID = appSetting.owner_id;

        Activate2.Response response =
                Activate2.exec(param, appSetting.environment, appSetting.network_setting);

        pref.setAccessCode(response.accessCode);
    }
}
