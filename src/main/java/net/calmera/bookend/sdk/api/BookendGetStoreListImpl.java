/*
 * Fetches the store list from the server. exec requires init and a connection, builds the request
 * from the stored library ID and access code plus the owner ID, calls GetStoreList, and maps each
 * returned store to a StoreInfo.
 */
package net.calmera.bookend.sdk.api;

import java.util.ArrayList;
import java.util.List;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.StoreInfo;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.GetStoreList;

/**
 * Fetches the list of stores the app can open from the server.
 */
public class BookendGetStoreListImpl {
    public static List<StoreInfo> exec() throws BookendException {
        try {
            ApiCommon.checkInitSDK();
            ApiCommon.checkOnline();

            AppSetting appSetting = AppSetting.getInstance();
            Preferences pref = Preferences.getInstance(appSetting.app_context);
            GetStoreList.Param param = new GetStoreList.Param();
            param.libraryID = pref.getLibraryID();
            param.accessCode = pref.getAccessCode();
            param.ownerID = appSetting.owner_id;
            // A failure from this call, unless it is already a BookendException, becomes code 1
            // with the exception's message.
            GetStoreList.Response resp = GetStoreList.exec(param, appSetting.environment, appSetting.network_setting);

            List<StoreInfo> result = new ArrayList<>();
            // A response without a store list yields an empty list rather than an error.
            if (resp.storeList != null) {
                for (GetStoreList.Store store : resp.storeList) {
                    StoreInfo info = new StoreInfo();
                    info.url = store.storeURL;
                    // A missing storeType is reported as 0.
                    info.type = (store.storeType == null) ? 0 : store.storeType;
                    result.add(info);
                }
            }
            return result;
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }
}
