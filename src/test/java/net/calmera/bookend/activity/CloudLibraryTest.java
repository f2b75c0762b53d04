package net.calmera.bookend.activity;

import static net.calmera.bookend.activity.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.calmera.bookend.R;
import net.calmera.bookend.activity.WebBookShelfItemInfoManager.ItemStatus;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

/** Registration form, cloud shelf (download, cancel, download all, delete) and the cloud web view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class CloudLibraryTest {

    /**
     * The launched home screen; sign-in, sync and the cloud button all go through it.
     */
    private MainActivity home;

    @Before
    public void start() throws Exception {
        // Must run before launch, or the activity would read preferences and the DB through
        // singletons left over from an earlier test in the same JVM.
        freshApp();
        home = launchHome(null);
    }

    @Test
    public void mailRegistrationWithPinStepOpensTheCloudShelf() throws Exception {
        // With no registration yet, the cloud button starts RegistFormActivity; Robolectric only
        // records that intent, so the form is built by hand from it.
        home.findViewById(R.id.menu_bar_cloud).performClick();
        RegistFormActivity form = Robolectric.buildActivity(RegistFormActivity.class, startedActivity(RegistFormActivity.class))
                .setup().get();
        TextView message = (TextView) form.findViewById(R.id.regist_message);
        assertEquals(form.getString(R.string.bookshelf_regist_message), message.getText().toString());
        ((android.widget.CheckBox) form.findViewById(R.id.check_privacy_policy)).setChecked(true);
        Button send = (Button) form.findViewById(R.id.mail_address_send);

        // a mistake: no mail address; the SDK refuses, the form says so and lets the user retry
        send.performClick();
        // With the address empty the SDK call fails and the form shows a dialog containing
        // "ERROR".
        waitUntil("error dialog", () -> dialogShowing("ERROR") != null);
        // The send button stays enabled after the refusal, so the user can correct the address and
        // send again.
        assertTrue(send.isEnabled());
        pressInDialog("ERROR", DialogInterface.BUTTON_POSITIVE);

        // The server keeps registered users between runs, so a nanoTime-based address is needed to
        // get an unused one.
        String mail = newMail();
        ((EditText) form.findViewById(R.id.mail_address)).setText(mail);
        send.performClick();
        // A successful send switches the message to shelf_regist_after_mes with the address filled
        // in.
        assertEquals(form.getString(R.string.shelf_regist_after_mes, mail), message.getText().toString());

        ((EditText) form.findViewById(R.id.pin)).setText(mailedPin(mail));
        // The PIN read back from the server's mail.txt finishes registration; success shows as the
        // form starting WebBookShelfActivity and Util reporting the library registered.
        form.findViewById(R.id.pin_send).performClick();
        startedActivity(WebBookShelfActivity.class);
        assertTrue(Util.isCloudLibraryRegistered());
    }

    /**
     * Without the licences written by licensed() the rows would reflect licence state; the caller
     * waits for exactly 3 rows, the number of contents the server's sync delivers.
     */
    private WebBookShelfActivity cloudShelf() throws Exception {
        signIn(home);
        sync(home);
        for (ContentInfo c : Bookend.GetContents(allContents())) {
            licensed(c);
        }
        WebBookShelfActivity shelf = Robolectric.buildActivity(WebBookShelfActivity.class).setup().get();
        waitUntil("cloud shelf rows", () -> rowCount(shelf) == 3);
        return shelf;
    }

    private static int rowCount(WebBookShelfActivity shelf) {
        ListView list = (ListView) shelf.findViewById(R.id.web_book_list);
        // Returns -1 while there is no adapter, so a wait for a row count cannot match before the
        // list has been filled.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    private static View row(WebBookShelfActivity shelf, int i) {
        ListView list = (ListView) shelf.findViewById(R.id.web_book_list);
        // Builds a new row view from the adapter on every call, so it shows the current status
        // rather than a recycled view.
        return list.getAdapter().getView(i, null, list);
    }

    private static String id(View row) {
        // The download button's tag carries the row's download ID.
        return (String) row.findViewById(R.id.web_row_download).getTag();
    }

    private static ItemStatus status(String id) {
        // The lookup result is dereferenced directly, so the id must come from a row shown on the
        // shelf.
        return WebBookShelfItemInfoManager.getInstantce().getByDownloadID(id).status;
    }

    @Test
    public void cloudShelfDownloadCancelAndDownloadAll() throws Exception {
        WebBookShelfActivity shelf = cloudShelf();
        Button all = (Button) shelf.findViewById(R.id.all_download_button);
        assertTrue(all.isEnabled());

        // one row: the download runs and ends as the licence server answers (it refuses)
        View row = row(shelf, 0);
        String first = id(row);
        row.findViewById(R.id.web_row_download).performClick();
        // The click only queues the download, so the status right after it is WAITING.
        assertEquals(ItemStatus.WAITING, status(first));
        waitUntil("download ended", () -> status(first) == ItemStatus.ERROR || status(first) == ItemStatus.COMPLETED);
        // The licence server refuses, so the download ends in ERROR and the redrawn row shows the
        // retry button and the error text.
        assertEquals(ItemStatus.ERROR, status(first));
        View again = row(shelf, 0);
        assertEquals(View.VISIBLE, again.findViewById(R.id.web_row_retry).getVisibility());
        assertEquals(shelf.getString(R.string.web_row_state_error),
                ((TextView) again.findViewById(R.id.web_row_status)).getText().toString());

        // download all: when every download ends at the refusal, the button is "Download all" again
        all.performClick();
        // While anything is queued or running the button reads cancel_all_button.
        assertEquals(shelf.getString(R.string.cancel_all_button), all.getText().toString());
        // The wait ends only when no item is waiting or downloading anymore.
        waitUntil("all ended", () -> !WebBookShelfItemInfoManager.getInstantce().isWaitOrDownloadingItemExist());
        settle();
        assertEquals(shelf.getString(R.string.download_all_button), all.getText().toString());

        // download all, then cancel all before the queue gets to the others
        all.performClick();
        assertEquals(shelf.getString(R.string.cancel_all_button), all.getText().toString());
        // A second press right after the first cancels everything; the third row, still queued, is
        // marked WAIT_CANCEL and becomes CANCELED once the queue reaches it.
        all.performClick();
        String last = id(row(shelf, 2));
        assertEquals(ItemStatus.WAIT_CANCEL, status(last));
        waitUntil("all stopped", () -> !WebBookShelfItemInfoManager.getInstantce().isWaitOrDownloadingItemExist()
                && status(last) == ItemStatus.CANCELED);
        settle();
        assertEquals(shelf.getString(R.string.download_all_button), all.getText().toString());
        // A canceled row shows its download button again.
        assertEquals(View.VISIBLE, row(shelf, 2).findViewById(R.id.web_row_download).getVisibility());
    }

    @Test
    public void reloadRedrawsTheShelf() throws Exception {
        WebBookShelfActivity shelf = cloudShelf();
        // what a sync changes in the DB shows as soon as Reload has run
        ContentsTable.deleteByDownloadID(shelf, id(row(shelf, 0)));
        shelf.findViewById(R.id.web_reload).performClick();
        waitUntil("shelf redrawn", () -> rowCount(shelf) == 2);
    }

    @Test
    public void deleteFromTheCloud() throws Exception {
        WebBookShelfActivity shelf = cloudShelf();
        ListView list = (ListView) shelf.findViewById(R.id.web_book_list);
        // The item click opens the detail dialog; its positive button asks for delete
        // confirmation, and confirming removes the content, leaving 2 of 3 on the shelf and in
        // GetContents.
        list.performItemClick(null, 0, 0);
        pressInDialog(shelf.getString(R.string.detail_title), DialogInterface.BUTTON_POSITIVE);
        pressInDialog(shelf.getString(R.string.contents_delete_message), DialogInterface.BUTTON_POSITIVE);
        waitUntil("row deleted", () -> rowCount(shelf) == 2);
        List<ContentInfo> left = Bookend.GetContents(allContents());
        assertEquals(2, left.size());
    }

    @Test
    public void cloudWebViewShowsTheLibraryPageAndHandsIntentLinksToTheApp() throws Exception {
        signIn(home);
        CloudLibaryWebViewActivity web = Robolectric.buildActivity(CloudLibaryWebViewActivity.class).setup().get();
        WebView view = (WebView) web.findViewById(R.id.be_cloudlibrary_webview);
        // The page loaded is the server's cloudlibrary path with the library ID from Util as the
        // lid parameter.
        assertEquals("http://127.0.0.1:18611/cloudlibrary?lid=" + Util.getLibraryID(),
                Shadows.shadowOf(view).getLastLoadedUrl());
        assertNotNull(web.findViewById(R.id.menu_bar_shelf));

        boolean handled = Shadows.shadowOf(view).getWebViewClient()
                .shouldOverrideUrlLoading(view, "intent://open?DownloadID=d1#Intent;scheme=beopcdemo;end");
        assertTrue(handled);
        Intent i = nextStarted();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("beopcdemo://open?DownloadID=d1", i.getDataString());
        assertFalse(i.getBooleanExtra("authWebsite", true));
    }
}
