/*
 * Wires the buttons of the shared menu bar for the screen that calls init, then routes each tap to
 * another screen, a browser or a background server task. init shows or hides buttons from
 * CustomAppUtil flags and disables the current screen's button. The activity it stores is the
 * context for every later dialog, task and intent, so init must run before any button works.
 * Server work runs on AsyncTask.THREAD_POOL_EXECUTOR and reports back through result listeners,
 * which show a dialog or navigate. Redeem, switch and reset set BookendAppSetting's
 * isBookShelfDurty flag only when they succeed.
 */
package net.calmera.bookend.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import net.calmera.bookend.BookendAppSetting;
import net.calmera.bookend.R;
import net.calmera.bookend.asynctask.ChangeCloudLibraryTask;
import net.calmera.bookend.asynctask.GetEmailAddressTask;
import net.calmera.bookend.asynctask.OpenStoreListTask;
import net.calmera.bookend.asynctask.RegistCodeTask;
import net.calmera.bookend.asynctask.ResetCloudLibraryTask;
import net.calmera.bookend.util.CustomAppUtil;
import net.calmera.bookend.util.Util;
import net.calmera.bookendlib.Logput;

/**
 * The menu bar (layout menu_bar) that the home shelf, the cloud shelf and the cloud web view
 * include. Not an Activity: the screen calls init after each setContentView. It reaches the screens
 * nothing else starts: store list, app messages (with the unread count), help, and under "More"
 * the account mail, redeem code, reading-log setting, switch and reset of the cloud library.
 */
public class MenuBarSubActivity {

    /**
     * Set by init and read by every listener when it fires, not when it is created, so a later
     * init on the same object redirects all of them.
     */
    private BookendActivity mActivity;

    public void init(BookendActivity activity, ActivityName name) {
        mActivity = activity;

        Button shelf = (Button) activity.findViewById(R.id.menu_bar_shelf);
        Button cloud = (Button) activity.findViewById(R.id.menu_bar_cloud);
        Button store = (Button) activity.findViewById(R.id.menu_bar_store);
        Button info = (Button) activity.findViewById(R.id.menu_bar_info);
        Button help = (Button) activity.findViewById(R.id.menu_bar_help);
        Button more = (Button) activity.findViewById(R.id.menu_bar_more);

        // the current screen's own button is disabled
        shelf.setEnabled(name != ActivityName.MAIN);
        cloud.setEnabled(name != ActivityName.WEBSHELF);
        cloud.setVisibility(CustomAppUtil.isHideCloudLibraryButton(activity) ? View.GONE : View.VISIBLE);
        store.setVisibility(CustomAppUtil.isHideStoreButton(activity) ? View.GONE : View.VISIBLE);
        info.setVisibility(CustomAppUtil.isEnableAppMessage(activity) ? View.VISIBLE : View.GONE);
        // An empty help URL hides the button, so the help listener can only be tapped when a URL
        // is configured.
        help.setVisibility(CustomAppUtil.getHelpURL(activity).length() > 0 ? View.VISIBLE : View.GONE);

        // Any failure while counting, even an Error, is logged and the button keeps the text from
        // its layout, so the rest of the bar is still set up.
        if (CustomAppUtil.isEnableAppMessage(activity)) {
            try {
                int unread = Util.getNumberOfUnreadAppMessage(activity);
                // Example: 3 unread messages give menu_bar_info_unread formatted with 3, while 0
                // gives the plain menu_bar_info label.
                info.setText(unread > 0
                        ? activity.getString(R.string.menu_bar_info_unread, unread)
                        : activity.getString(R.string.menu_bar_info));
            } catch (Throwable t) {
                Logput.e("getNumberOfUnreadAppMessage", t);
            }
        }

        shelf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, MainActivity.class);
                // CLEAR_TOP closes every screen above the home shelf in the back stack, so Back
                // does not return to them.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent);
            }
        });
        cloud.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mActivity.openCloudLibrary();
            }
        });
        store.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openStoreList();
            }
        });
        info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Started without flags, so the message list opens on top of the current screen.
                mActivity.startActivity(new Intent(mActivity, InfoListActivity.class));
            }
        });
        help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The URL is read again at tap time rather than kept from init.
                Util.openURL(mActivity, CustomAppUtil.getHelpURL(mActivity));
            }
        });
        more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMoreMenu();
            }
        });
    }

    private void openStoreList() {
        // Runs on the shared thread pool rather than AsyncTask's default serial executor, so it
        // does not wait behind other tasks. Only an error result is shown here; every other result
        // is left to the task.
        new OpenStoreListTask(mActivity, new OpenStoreListTask.ResultListener() {
            public void onResult(OpenStoreListTask task, Type type, String errorMessage) {
                if (type == Type.ERROR) {
                    mActivity.showErrorDialog(errorMessage);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Account and cloud library items, as a list dialog. */
    private void showMoreMenu() {
        // Labels and actions are appended in pairs, so a tapped index picks the matching action;
        // any new item must add its Runnable in the same order.
        final List<Runnable> actions = new ArrayList<Runnable>();
        List<String> items = new ArrayList<String>();

        items.add(mActivity.getString(R.string.menu_account));
        actions.add(new Runnable() { public void run() { showAccount(); } });
        items.add(mActivity.getString(R.string.menu_redeem));
        actions.add(new Runnable() { public void run() { showRedeemCode(); } });
        // If either reading-log call throws, that item is left out and the rest of the menu still
        // shows.
        try {
            if (Util.hasReadingLogFunction()) {
                // The label shows the state at the time the menu opens, and the action applies the
                // opposite. For example, enabled=true shows menu_reading_log_on, and a tap turns
                // logging off.
                final boolean enabled = Util.isReadingLogEnabled();
                items.add(mActivity.getString(enabled ? R.string.menu_reading_log_on : R.string.menu_reading_log_off));
                actions.add(new Runnable() { public void run() { setReadingLog(!enabled); } });
            }
        } catch (Throwable t) {
            Logput.e("reading log setting", t);
        }
        // Switch appears only when the app flag allows it; reset is always offered.
        if (CustomAppUtil.isShowSwitchCloudLibraryButton(mActivity)) {
            items.add(mActivity.getString(R.string.be_change_cloudlib_title));
            actions.add(new Runnable() { public void run() { changeCloudLibrary(); } });
        }
        items.add(mActivity.getString(R.string.be_reset_cloudlib_title));
        actions.add(new Runnable() { public void run() { resetCloudLibrary(); } });

        new AlertDialog.Builder(mActivity)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position in items, and so the index of its
                        // Runnable in actions.
                        actions.get(which).run();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void setReadingLog(boolean enable) {
        try {
            // Called from the dialog tap on the UI thread; a failure is logged and its message
            // shown as an error.
            Util.setReadingLogEnabled(enable);
        } catch (Throwable t) {
            Logput.e("setReadingLogEnabled", t);
            mActivity.showErrorDialog(t.getMessage());
        }
    }

    private void showAccount() {
        // Types not handled in the switch below show nothing.
        new GetEmailAddressTask(mActivity, new GetEmailAddressTask.ResultListener() {
            public void onResult(GetEmailAddressTask task, Type type, String errorMessage) {
                switch (type) {
                case OK:
                    // The address is shown under the account item's own label as its title.
                    showMessage(mActivity.getString(R.string.menu_account), task.getEmailAddress());
                    break;
                case NOT_REGISTERD:
                    // offers the registration the cloud button would start
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.menu_account)
                            .setMessage(R.string.account_not_registered)
                            .setPositiveButton(R.string.menu_bar_cloud, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The positive button reuses the cloud button's label and its
                                    // action.
                                    mActivity.openCloudLibrary();
                                }
                            })
                            .setNegativeButton(R.string.close, null)
                            .show();
                    break;
                case ERROR:
                    mActivity.showErrorDialog(errorMessage);
                    break;
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showRedeemCode() {
        // Inflated without a parent because the dialog supplies the frame. The view is kept final
        // so the OK handler can read both fields from it.
        final View view = LayoutInflater.from(mActivity).inflate(R.layout.regist_code_dialog, null);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.menu_redeem)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RegistCodeTask task = new RegistCodeTask(mActivity, new RegistCodeTask.ResultListener() {
                            public void onResult(RegistCodeTask task, Type ret, String error) {
                                if (ret == Type.OK) {
                                    // The shelf is marked dirty only on OK; any other result shows
                                    // the error text instead.
                                    BookendAppSetting.getInstance().isBookShelfDurty = true;
                                    showMessage(mActivity.getString(R.string.menu_redeem), mActivity.getString(R.string.redeem_done));
                                } else {
                                    mActivity.showErrorDialog(error);
                                }
                            }
                        });
                        // Both fields are read when OK is pressed. Empty fields are sent as empty
                        // strings and left for the task to judge.
                        task.setCode(((EditText) view.findViewById(R.id.regist_code)).getText().toString());
                        task.setName(((EditText) view.findViewById(R.id.regist_code_name)).getText().toString());
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Leaves the current cloud library; the cloud button then registers another account. */
    private void changeCloudLibrary() {
        // Nothing runs unless the confirm dialog returns OK; cancel or any other result ends here.
        mActivity.showChangeDialog(mActivity.getString(R.string.change_cloudlib_confirm), new BookendActivity.DialogResultListener() {
            public void onResult(Result result) {
                if (result != Result.OK) {
                    return;
                }
                new ChangeCloudLibraryTask(mActivity, new ChangeCloudLibraryTask.ResultListener() {
                    public void onResult(ChangeCloudLibraryTask task, Type resultType, String errorMessage) {
                        if (resultType == Type.OK) {
                            BookendAppSetting.getInstance().isBookShelfDurty = true;
                            // The shelf is marked dirty first, then the cloud library is opened at
                            // once.
                            mActivity.openCloudLibrary();
                        } else {
                            mActivity.showErrorDialog(errorMessage);
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    private void resetCloudLibrary() {
        mActivity.showResetDialog(mActivity.getString(R.string.reset_cloudlib_confirm), new BookendActivity.DialogResultListener() {
            public void onResult(Result result) {
                if (result != Result.OK) {
                    return;
                }
                new ResetCloudLibraryTask(mActivity, new ResetCloudLibraryTask.ResultListener() {
                    public void onResult(ResetCloudLibraryTask task, Type ret, String error) {
                        // On failure nothing is marked and the current screen stays.
                        if (ret != Type.OK) {
                            mActivity.showErrorDialog(error);
                            return;
                        }
                        // the app's data is wiped: back to the (now empty) home shelf
                        BookendAppSetting.getInstance().isBookShelfDurty = true;
                        Intent intent = new Intent(mActivity, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Because of CLEAR_TOP, this also closes the screen the menu was used
                        // from.
                        mActivity.startActivity(intent);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    private void showMessage(String title, String message) {
        // Plain message with the app icon; OK only dismisses it.
        new AlertDialog.Builder(mActivity)
                .setIcon(R.drawable.icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
