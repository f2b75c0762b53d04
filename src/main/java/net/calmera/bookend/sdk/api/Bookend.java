/*
 * Every method is a single hand-off to the exec method of one operation class. Parameter checks,
 * return values and error codes therefore all come from that class. The facade keeps no state and
 * adds no checking, catching or wrapping of its own.
 */
package net.calmera.bookend.sdk.api;

import java.util.List;

import net.calmera.bookend.sdk.api.data.CheckLicenseResult;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.data.LabelInfo;
import net.calmera.bookend.sdk.api.data.MessageInfo;
import net.calmera.bookend.sdk.api.data.ProcessStartupResult;
import net.calmera.bookend.sdk.api.data.RegistCodeParam;
import net.calmera.bookend.sdk.api.data.RegistCodeResult;
import net.calmera.bookend.sdk.api.data.Setting;
import net.calmera.bookend.sdk.api.data.StoreInfo;
import net.calmera.bookend.sdk.api.param.CancelDownloadFromCloudLibraryParam;
import net.calmera.bookend.sdk.api.param.CancelDownloadMCSParam;
import net.calmera.bookend.sdk.api.param.ChangeCloudLibraryParam;
import net.calmera.bookend.sdk.api.param.CheckUpdateParam;
import net.calmera.bookend.sdk.api.param.DownloadThumbnailParam;
import net.calmera.bookend.sdk.api.param.EditAppMessageParam;
import net.calmera.bookend.sdk.api.param.EditContentParam;
import net.calmera.bookend.sdk.api.param.GetAppMessageParam;
import net.calmera.bookend.sdk.api.param.GetAuthIDParam;
import net.calmera.bookend.sdk.api.param.GetAuthIDResult;
import net.calmera.bookend.sdk.api.param.GetContentParam;
import net.calmera.bookend.sdk.api.param.GetContentsParam;
import net.calmera.bookend.sdk.api.param.GetLabelsParam;
import net.calmera.bookend.sdk.api.param.GetSettingParam;
import net.calmera.bookend.sdk.api.param.InitParam;
import net.calmera.bookend.sdk.api.param.ProcessStartupParam;
import net.calmera.bookend.sdk.api.param.RegistAuthIDAtOneTimeParam;
import net.calmera.bookend.sdk.api.param.RegistAuthIDEndParam;
import net.calmera.bookend.sdk.api.param.RegistAuthIDStartParam;
import net.calmera.bookend.sdk.api.param.RegistAuthIDStartResult;
import net.calmera.bookend.sdk.api.param.RegistCustomAuthIDEndParam;
import net.calmera.bookend.sdk.api.param.RegistCustomAuthIDStartParam;
import net.calmera.bookend.sdk.api.param.RequestPermissionResultParam;
import net.calmera.bookend.sdk.api.param.ResetCloudLibraryParam;
import net.calmera.bookend.sdk.api.param.ResumeAppParam;
import net.calmera.bookend.sdk.api.param.SetSettingParam;
import net.calmera.bookend.sdk.api.param.ShowReadingLogDialogParam;
import net.calmera.bookend.sdk.api.param.StartDownloadFromCloudLibraryParam;
import net.calmera.bookend.sdk.api.param.StartDownloadFromWebSiteParam;
import net.calmera.bookend.sdk.api.param.StartDownloadMCSParam;
import net.calmera.bookend.sdk.api.param.StartViewContentParam;
import net.calmera.bookend.sdk.api.param.StopViewContentParam;
import net.calmera.bookend.sdk.api.param.SyncAppMessageParam;
import net.calmera.bookend.sdk.api.param.SyncWithCloudLibraryParam;

/**
 * The SDK's static facade: the app calls the SDK only through these methods, each of which hands
 * on to one operation class. Every method reports failures as BookendException with a return
 * code (1 unknown error, 2 bad parameter, 3 not initialised, 4 offline, 5 cancelled, 100 and up
 * operation-specific).
 */
public class Bookend {

    /**
     * Private, so the class is never instantiated and everything is reached statically.
     */
    private Bookend() {
    }

    // --- settings and life cycle ---

    public static Setting GetSetting(GetSettingParam param) throws BookendException {
        // Returns exactly what the operation returns; a BookendException it throws reaches the
        // caller unchanged.
        return BookendGetSettingImpl.exec(param);
    }

    public static void SetSetting(SetSettingParam param) throws BookendException {
        BookendSetSettingImpl.exec(param);
    }

    public static void InitApp(InitParam param) throws BookendException {
        // CancelDownloadFromCloudLibrary, CancelDownloadMCS and ChangeCloudLibrary check their
        // parameter before ApiCommon.checkInitSDK, so before this has run a null parameter still
        // reports code 2.
        BookendInitAppImpl.exec(param);
    }

    public static void CheckUpdate(CheckUpdateParam param) throws BookendException {
        BookendCheckUpdateImpl.exec(param);
    }

    public static void PauseApp() throws BookendException {
        // Takes no parameter object, like GetNetworkState and GetStoreList.
        BookendPauseAppImpl.exec();
    }

    public static void ResumeApp(ResumeAppParam param) throws BookendException {
        BookendResumeAppImpl.exec(param);
    }

    public static void RequestPermissionResult(RequestPermissionResultParam param) throws BookendException {
        BookendRequestPermissionResultImpl.exec(param);
    }

    /**
     * Named after its parameter type; returns the operation's ProcessStartupResult unchanged.
     */
    public static ProcessStartupResult ProcessStartupParam(ProcessStartupParam param) throws BookendException {
        return BookendProcessStartupParamImpl.exec(param);
    }

    public static int GetNetworkState() throws BookendException {
        // The state comes back as a bare int whose values the operation defines.
        return BookendGetNetworkStateImpl.exec();
    }

    public static void ShowReadingLogDialog(ShowReadingLogDialogParam param) throws BookendException {
        BookendShowReadingLogDialogImpl.exec(param);
    }

    // --- bookshelf ---

    public static List<ContentInfo> GetContents(GetContentsParam param) throws BookendException {
        // The facade passes the operation's list on as it comes.
        return BookendGetContentsImpl.exec(param);
    }

    public static ContentInfo GetContent(GetContentParam param) throws BookendException {
        return BookendGetContentImpl.exec(param);
    }

    public static List<LabelInfo> GetLabels(GetLabelsParam param) throws BookendException {
        return BookendGetLabelsImpl.exec(param);
    }

    public static CheckLicenseResult CheckLicense(ContentInfo content_info) throws BookendException {
        // Takes a ContentInfo itself, such as one returned by GetContents or GetContent, instead
        // of a param object.
        return BookendCheckLicenseImpl.exec(content_info);
    }

    public static void EditContent(EditContentParam param) throws BookendException {
        BookendEditContentImpl.exec(param);
    }

    public static void StartViewContent(StartViewContentParam param) throws BookendException {
        BookendStartViewContentImpl.exec(param);
    }

    public static void StopViewContent(StopViewContentParam param) throws BookendException {
        BookendStopViewContentImpl.exec(param);
    }

    // --- downloads ---

    public static ContentInfo StartDownloadFromWebSite(StartDownloadFromWebSiteParam param) throws BookendException {
        // Unlike the cloud-library download, this returns a ContentInfo to the caller.
        return BookendStartDownloadFromWebSite.exec(param);
    }

    public static void StartDownloadFromCloudLibrary(StartDownloadFromCloudLibraryParam param) throws BookendException {
        // Returns nothing; a running download is stopped by passing its download ID to
        // CancelDownloadFromCloudLibrary.
        BookendStartDownloadFromCloudLibrary.exec(param);
    }

    public static void CancelDownloadFromCloudLibrary(CancelDownloadFromCloudLibraryParam param) throws BookendException {
        // Rejects a null param or download_id with code 2, then sets the cancel flag on the
        // transfer of that ID for every DownloadManager data type that has one. When none is
        // running nothing happens, and other exceptions become code 1.
        BookendCancelDownloadFromCloudLibraryImpl.exec(param);
    }

    public static void DownloadThumbnail(DownloadThumbnailParam param) throws BookendException {
        BookendDownloadThumbnailImpl.exec(param);
    }

    public static void StartDownloadMCS(StartDownloadMCSParam param) throws BookendException {
        BookendStartDownloadMCSImpl.exec(param);
    }

    public static void CancelDownloadMCS(CancelDownloadMCSParam param) throws BookendException {
        // Checks param and download_id (code 2) and initialisation, then does nothing further.
        BookendCancelDownloadMCSImpl.exec(param);
    }

    // --- cloud library and messages ---

    public static void SyncWithCloudLibrary(SyncWithCloudLibraryParam param) throws BookendException {
        BookendSyncWithCloudLibraryImpl.exec(param);
    }

    public static void ResetCloudLibrary(ResetCloudLibraryParam param) throws BookendException {
        BookendResetCloudLibraryImpl.exec(param);
    }

    public static void ChangeCloudLibrary(ChangeCloudLibraryParam param) throws BookendException {
        // Needs the network: after the parameter and init checks, ApiCommon.checkOnline runs
        // before any server call or local reset. An exception from deactivation stops the
        // operation before the local data is touched.
        BookendChangeCloudLibraryImpl.exec(param);
    }

    public static void SyncAppMessage(SyncAppMessageParam param) throws BookendException {
        BookendSyncAppMessageImpl.exec(param);
    }

    public static List<MessageInfo> GetAppMessage(GetAppMessageParam param) throws BookendException {
        return BookendGetAppMessageImpl.exec(param);
    }

    public static void EditAppMessage(EditAppMessageParam param) throws BookendException {
        BookendEditAppMessageImpl.exec(param);
    }

    public static List<StoreInfo> GetStoreList() throws BookendException {
        // Takes no parameter object and returns the operation's list of StoreInfo as it comes.
        return BookendGetStoreListImpl.exec();
    }

    // --- registration ---

    public static RegistAuthIDStartResult RegistAuthIDStart(RegistAuthIDStartParam param) throws BookendException {
        // Of the registration calls, only this one, RegistCode and GetAuthID return a result; the
        // others return nothing.
        return BookendRegistAuthIDStartImpl.exec(param);
    }

    public static void RegistAuthIDEnd(RegistAuthIDEndParam param) throws BookendException {
        BookendRegistAuthIDEndImpl.exec(param);
    }

    public static void RegistAuthIDAtOneTime(RegistAuthIDAtOneTimeParam param) throws BookendException {
        BookendRegistAuthIDAtOneTimeImpl.exec(param);
    }

    public static void RegistCustomAuthIDStart(RegistCustomAuthIDStartParam param) throws BookendException {
        BookendRegistCustomAuthIDStartImpl.exec(param);
    }

    public static void RegistCustomAuthIDEnd(RegistCustomAuthIDEndParam param) throws BookendException {
        BookendRegistCustomAuthIDEndImpl.exec(param);
    }

    public static RegistCodeResult RegistCode(RegistCodeParam param) throws BookendException {
        return BookendRegistCode.exec(param);
    }

    public static GetAuthIDResult GetAuthID(GetAuthIDParam param) throws BookendException {
        // Its result type, like RegistAuthIDStartResult, comes from the param package rather than
        // data.
        return BookendGetAuthIDImpl.exec(param);
    }
}
