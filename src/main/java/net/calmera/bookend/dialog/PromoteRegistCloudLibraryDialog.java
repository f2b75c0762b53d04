/*
 * Asks the user to register with the cloud library before it is opened, using a title and message
 * from CustomAppUtil. With no message, the cloud library opens at once and no dialog is shown.
 * Otherwise the dialog cannot be cancelled, and its only button, OK, opens the cloud library.
 */
package net.calmera.bookend.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.calmera.bookend.R;
import net.calmera.bookend.activity.BookendActivity;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.util.CustomAppUtil;

public class PromoteRegistCloudLibraryDialog
{
	private BookendActivity mActivity;

	public PromoteRegistCloudLibraryDialog(BookendActivity activity)
	{
		mActivity = activity;
	}

	public void show()
	{
		String title = CustomAppUtil.getSuggestRegisteringCloudLibraryTitle(mActivity);
		String message = CustomAppUtil.getSuggestRegisteringCloudLibraryMsg(mActivity);
		// An empty message skips the prompt entirely.
		if (StringUtil.isEmpty(message)) {
			mActivity.openCloudLibrary();
			return;
		}

        View alert =  LayoutInflater.from(mActivity).inflate(R.layout.alert, null);
        TextView text = (TextView)alert.findViewById(R.id.alert_message);
		text.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(R.drawable.icon);
        // The title is optional; without one the dialog shows only the icon and message.
        if (StringUtil.isNotEmpty(title)) {
            builder.setTitle(title);
		}

        // Not cancellable, so the back key cannot dismiss it; leaving always goes through OK and
        // openCloudLibrary.
        builder.setCancelable(false);
        builder.setView(alert);

        builder.setPositiveButton(mActivity.getString(R.string.ok),
    		new DialogInterface.OnClickListener()
        	{
				public void onClick(DialogInterface dialog, int id)
				{
					mActivity.openCloudLibrary();
				}
            });

		builder.show();
	}
}
