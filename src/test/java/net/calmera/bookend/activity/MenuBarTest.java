package net.calmera.bookend.activity;

import static net.calmera.bookend.activity.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;


import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.data.MessageInfo;
import net.calmera.bookend.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The menu bar's screens: app messages, store list, account mail and redeem code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class MenuBarTest {

    private MainActivity home;

    @Before
    public void start() throws Exception {
        freshApp();
    }

    /** The stand-in's priority-1 message "Welcome" comes up by itself, then through the menu bar's list. */
    @Test
    public void appMessagesDetailUnreadCountAndList() throws Exception {
        home = launchHome(null);
        waitUntil("message shown on start", () -> dialogShowing("Welcome") != null);
        pressInDialog("Welcome", DialogInterface.BUTTON_POSITIVE);

        home.updateBookshelf(true);
        settle();
        Button info = (Button) home.findViewById(R.id.menu_bar_info);
        // the stand-in's one message was read in the dialog shown on start
        assertEquals(home.getString(R.string.menu_bar_info), info.getText().toString());

        info.performClick();
        InfoListActivity list = Robolectric.buildActivity(InfoListActivity.class, startedActivity(InfoListActivity.class)).setup().get();
        ListView view = (ListView) list.findViewById(R.id.info_list_view);
        int pos = -1;
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if ("Welcome".equals(((MessageInfo) view.getAdapter().getItem(i)).title)) {
                pos = i;
            }
        }
        assertTrue("message listed", pos >= 0);
        view.performItemClick(view.getAdapter().getView(pos, null, view), pos, pos);
        waitUntil("detail", () -> dialogShowing("Messages come from the stand-in") != null);
    }

    @Test
    public void storeListOpensAStore() throws Exception {
        home = launchHome(null);
        home.findViewById(R.id.menu_bar_store).performClick();
        StoreListActivity stores = Robolectric.buildActivity(StoreListActivity.class, startedActivity(StoreListActivity.class)).setup().get();
        ListView view = (ListView) stores.findViewById(R.id.store_list_view);
        assertEquals(2, view.getAdapter().getCount());
        assertEquals("http://127.0.0.1:18611/store?id=1", view.getAdapter().getItem(0));

        // the stand-in's stores are of type 2, which StoreUtil opens in the browser
        view.performItemClick(null, 0, 0);
        Intent i = nextStarted();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://127.0.0.1:18611/store?id=1", i.getDataString());
    }

    private void more(String item) throws InterruptedException {
        home.findViewById(R.id.menu_bar_more).performClick();
        settle();
        ListView items = shownAlert().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, i);
            }
        }
        settle();
    }

    @Test
    public void accountMailAndRedeemCode() throws Exception {
        home = launchHome(null);
        more(home.getString(R.string.menu_account));
        pressInDialog(home.getString(R.string.account_not_registered), DialogInterface.BUTTON_NEGATIVE);

        signIn(home);
        more(home.getString(R.string.menu_account));
        waitUntil("account mail", () -> dialogShowing("@example.com") != null);

        // redeem codes are a purchase: the stand-in finds no code valid
        more(home.getString(R.string.menu_redeem));
        AlertDialog form = (AlertDialog) dialogShowing(home.getString(R.string.menu_redeem));
        ((EditText) form.findViewById(R.id.regist_code)).setText("CODE-1");
        ((EditText) form.findViewById(R.id.regist_code_name)).setText("Reader");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("refused", () -> dialogShowing(home.getString(net.calmera.bookend.sdk.R.string.be_redeem_register_8001)) != null);
    }

    @Test
    public void switchAndResetCloudLibrary() throws Exception {
        home = launchHome(null);
        signIn(home);

        // switch: after the confirmation the app leaves the library and offers registration again
        more(home.getString(R.string.be_change_cloudlib_title));
        pressInDialog(home.getString(R.string.change_cloudlib_confirm), DialogInterface.BUTTON_POSITIVE);
        startedActivity(RegistFormActivity.class);
        assertFalse(Util.isCloudLibraryRegistered());

        // reset: after the confirmation the library starts anew and the app returns to the home shelf
        signIn(home);
        more(home.getString(R.string.be_reset_cloudlib_title));
        pressInDialog(home.getString(R.string.reset_cloudlib_confirm), DialogInterface.BUTTON_POSITIVE);
        startedActivity(MainActivity.class);

        // after OK, a later request with a message of its own shows that message
        home.showChangeDialog("Switch to the other library?", null);
        waitUntil("new switch message", () -> dialogShowing("Switch to the other library?") != null);
        home.showResetDialog("Start the library anew?", null);
        waitUntil("new reset message", () -> dialogShowing("Start the library anew?") != null);
    }
}
