/*
 * Shows a detail dialog for one bookshelf item. getDetail builds an HTML string of labelled
 * fields, and that string is rendered into an inflated alert layout with web URLs auto-linked. The
 * positive button runs a DeleteContentTask with the item's download_id, then refreshes the
 * bookshelf or shows the error. A download button, added only when online and the file type is one
 * of four streaming types, runs a DownloadMCSTask. All state the listeners use is the final
 * activity and contentInfo they capture.
 */
package net.calmera.bookend.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.calmera.bookend.R;
import net.calmera.bookend.activity.MainActivity;
import net.calmera.bookend.asynctask.DeleteContentTask;
import net.calmera.bookend.asynctask.DownloadMCSTask;
import net.calmera.bookend.sdk.ContentType;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.util.UIUtil;
import net.calmera.bookend.util.Util;
import net.calmera.bookendlib.Logput;

public class ContentDetailDialog
{
	public static void show(final MainActivity activity, final ContentInfo contentInfo)
			throws BookendException
	{
        // The application context only supplies strings here; inflation and the builder use the
        // activity, because a dialog must attach to an activity window.
        Context context = activity.getApplicationContext();

        String message = getDetail(context, contentInfo);

        View messageView = LayoutInflater.from(activity).inflate(R.layout.alert, null);
        TextView text = (TextView)messageView.findViewById(R.id.alert_message);
        // The mask must be set before setText, since auto-linking is applied as the text is set.
        text.setAutoLinkMask(Linkify.WEB_URLS);
        // Html.fromHtml turns the "<br>" separators into line breaks; field values were escaped in
        // setDetailValue, so any markup inside them shows literally.
        text.setText(Html.fromHtml(message));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(context.getString(R.string.detail));
        builder.setView(messageView);
        builder.setPositiveButton(context.getString(R.string.be_putback),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Result handling: OK reloads the bookshelf via updateBookshelf(true), ERROR
					// shows the message, and any other result type is ignored.
					DeleteContentTask task = new DeleteContentTask(activity,
							DeleteContentTask.TaskType.DELETE_FROM_BOOLSHELF,
							new DeleteContentTask.ResultListener()
							{
								public void onResult(DeleteContentTask task, Type type, String errorMessage)
								{
									switch (type) {
									case OK:
										activity.updateBookshelf(true);
										break;
									case ERROR:
										activity.showErrorDialog(errorMessage);
										break;
									default:
										break;
									}
								}});

					// THREAD_POOL_EXECUTOR lets the delete run in parallel instead of queuing
					// behind other AsyncTasks on the default serial executor.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contentInfo.download_id);
				}});

        // オンラインかつストリーミングコンテンツの場合のみ、ダウンロードボタンを表示する
        if (Util.isOnline() && isStreamingContent(contentInfo)) {
        	builder.setNeutralButton(context.getString(R.string.download),
    			new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int which)
    				{
    					// The DownloadMCSTask constructor can throw BookendException, which is
    					// logged and shown as an error dialog instead of escaping the click
    					// handler.
    					try {
    						DownloadMCSTask task = new DownloadMCSTask(
									activity, contentInfo.download_id, new DownloadMCSTask.ResultListener()
									{
										public void onResult(DownloadMCSTask task, DownloadMCSTask.ResultListener.Type type, String errorMessage)
										{
											// Only ERROR is surfaced here; other result types
											// produce no action in this dialog.
											switch (type) {
											case ERROR:
												activity.showErrorDialog(errorMessage);
												break;
											default:
												break;
											}
										}});

							// Unlike the delete task, this uses plain execute(), the default
							// serial executor.
							task.execute();
						}
						catch (BookendException e) {
							Logput.e("download streaming content", e);
							activity.showErrorDialog(e.getErrorMessage());
						}
    				}});
		}

        // A null listener means the button only dismisses the dialog.
        builder.setNegativeButton(context.getString(R.string.close), null);

        builder.show();
    }

	// ストリーミング形式のファイルタイプかどうか
	private static boolean isStreamingContent(ContentInfo contentInfo)
	{
    	// Exactly four ContentType constants count as streaming; any other file_type returns false
    	// and hides the download button.
    	switch (contentInfo.file_type) {
    	case ContentType.MCMS_INT:
    	case ContentType.KRMCMS_INT:
    	case ContentType.EPUBXFS_INT:
    	case ContentType.KREPUBXFS_INT:
    		return true;
        default:
        	return false;
        }
    }

    /**
     * Builds one "label value" line per field, joined by "<br>". Empty text fields become " - ",
     * the others are HTML-escaped so they show as they are.
     * Only the expiry date passes true to getUIDateString, and contentInfo.license must not be
     * null.
     */
    private static String getDetail(Context context, ContentInfo contentInfo)
    {
        StringBuilder builder = new StringBuilder();

        builder.append(context.getString(R.string.detail_title));
        builder.append(setDetailValue(contentInfo.title));

        builder.append("<br>");
        builder.append(context.getString(R.string.detail_auther));
        builder.append(setDetailValue(contentInfo.author));

        builder.append("<br>");
        builder.append(context.getString(R.string.detail_distributor_name));
        builder.append(setDetailValue(contentInfo.distributor_name));

        builder.append("<br>");
        builder.append(context.getString(R.string.detail_distributor_url));
        builder.append(setDetailValue(contentInfo.distributor_url));

        builder.append("<br>");
        builder.append(context.getString(R.string.detail_downloadDate));
        // Date strings from getUIDateString are appended without htmlEncode, unlike the text
        // fields.
        builder.append(UIUtil.getUIDateString(context, contentInfo.download_date, false));

        builder.append("<br>");
        builder.append(context.getString(R.string.detail_lastAccessDate));
        builder.append(UIUtil.getUIDateString(context, contentInfo.last_access_date, false));

        builder.append("<br>");
        builder.append(context.getString(R.string.detail_expiry_date));
        builder.append(UIUtil.getUIDateString(context, contentInfo.license.expiry_date, true));

        return builder.toString();
    }

    private static String setDetailValue(String value)
    {
		// For example, an empty author gives " - ", while "a<b" becomes "a&lt;b" so fromHtml shows
		// it unchanged.
		return (StringUtil.isEmpty(value))? " - " : TextUtils.htmlEncode(value);
	}
}
