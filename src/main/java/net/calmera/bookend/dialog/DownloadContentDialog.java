/*
 * Confirms a content download before it starts. show inflates the layout, fills the text rows and
 * loads the thumbnail on a background thread. It then shows a dialog whose buttons report
 * DOWNLOAD, CANCEL or ERROR to the OnResultListener, always passing the same DownloadContentInfo.
 * The constructor only stores its arguments; the view fields are assigned in show, so setText and
 * updateThumbnail rely on show having run. A non-empty product_id makes show throw before anything
 * is displayed.
 */
package net.calmera.bookend.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.BillingCallback;
import net.calmera.bookend.sdk.api.data.BillingResult;
import net.calmera.bookend.sdk.api.data.DownloadContentInfo;
import net.calmera.bookend.sdk.util.ImageUtil;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookendlib.Logput;

public class DownloadContentDialog
{
	private Activity mActivity;
	private DownloadContentInfo mDownloadInfo;
	private OnResultListener mResultListener;

	private LinearLayout mContentInfoLayout;
	private TextView mTitle;
	private TextView mAuthor;
	private TextView mDistributer;
	private ImageView mThumbnail;
	private ProgressBar mThumbProgress;
	private TextView mPurchased;

	/**
	 * When true, the positive button reports ERROR instead of DOWNLOAD.
	 */
	private boolean mIsRequirePurchase = false;

	public interface OnResultListener
	{
		public enum ResultType
		{
			DOWNLOAD,
			CANCEL,
			ERROR
		}

		/**
		 * From the dialog buttons, errorMessage is null for DOWNLOAD and CANCEL and set only for
		 * ERROR.
		 */
		void onResult(ResultType type, DownloadContentInfo downloadInfo, String errorMessage);
	}

    public DownloadContentDialog(Activity activity, DownloadContentInfo downloadInfo, OnResultListener resultListener)
    		throws BookendException
    {
		mActivity = activity;
		mDownloadInfo = downloadInfo;
		mResultListener = resultListener;
	}

    /**
     * Each call re-inflates the layout and overwrites every view field.
     */
    public void show() throws BookendException
    {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dl_dialog, null);

        mContentInfoLayout = (LinearLayout)view.findViewById(R.id.dl_content_text);
        mTitle = (TextView) view.findViewById(R.id.dl_dialog_title);
        mAuthor = (TextView) view.findViewById(R.id.dl_dialog_author);
        mDistributer = (TextView) view.findViewById(R.id.dl_dialog_distribution);
        mThumbnail = (ImageView)view.findViewById(R.id.dl_dialog_thumb);
        mThumbProgress = (ProgressBar)view.findViewById(R.id.dl_dialog_thumb_progress);
        mPurchased = (TextView) view.findViewById(R.id.isPurchased);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(mActivity.getString(R.string.download_confirm));
        builder.setView(view);
        builder.setPositiveButton(mActivity.getString(R.string.download),
    		new DialogInterface.OnClickListener()
        	{
				public void onClick(DialogInterface dialog, int id)
				{
					if (mIsRequirePurchase) {
						mResultListener.onResult(OnResultListener.ResultType.ERROR,
								mDownloadInfo, "In-App Billing is not supported.");
					}
					else {
						mResultListener.onResult(OnResultListener.ResultType.DOWNLOAD,
								mDownloadInfo, null);
					}
				}
        	});

        builder.setNegativeButton(mActivity.getString(R.string.cancel),
    		new DialogInterface.OnClickListener()
        	{
        		public void onClick(DialogInterface dialog, int id)
				{
        			mResultListener.onResult(OnResultListener.ResultType.CANCEL, mDownloadInfo, null);
				}
        	});

        // アプリ内課金は未対応
        if (StringUtil.isNotEmpty(mDownloadInfo.product_id)) {
        	// This check runs after the builder is configured but before setText, the thumbnail
        	// thread and builder.show, so nothing is shown and the listener is not called; the
        	// exception is unchecked, not BookendException.
        	throw new IllegalArgumentException("In-App Billing is not supported.");
        }

        setText();

        // The spinner stands in for the thumbnail until the loader thread finishes.
        mThumbProgress.setVisibility(View.VISIBLE);
        mThumbnail.setVisibility(View.INVISIBLE);

        // The image fetch runs off the UI thread; updateThumbnail moves the result back to it.
        new Thread(new Runnable()
		{
			public void run()
			{
				Bitmap bitmap = null;
				try {
					bitmap = ImageUtil.loadImageFromURLWithMaxSize(mDownloadInfo.thumb_url, 500);
				}
				catch (Exception e) {
					// サムネイル取得のエラーは無視する
					Logput.e("ignore error", e);
				}

				// This is called even when loading failed and bitmap is null, so the spinner is
				// always removed.
				updateThumbnail(bitmap);
			}
        }).start();

        builder.show();
	}

    private void updateThumbnail(final Bitmap bitmap)
    {
    	// Views may only be changed on the UI thread, hence runOnUiThread.
    	mActivity.runOnUiThread(new Runnable()
    	{
			@Override
			public void run()
			{
		        mThumbProgress.setVisibility(View.GONE);

				// A null bitmap leaves the thumbnail INVISIBLE, so it keeps its space in the
				// layout.
				if (bitmap != null) {
			        mThumbnail.setVisibility(View.VISIBLE);
			        mThumbnail.setImageBitmap(bitmap);
				}
			}
		});
    }

	private void setText()
    {
		boolean isTitleEmpty = StringUtil.isEmpty(mDownloadInfo.title);
		boolean isAuthorEmpty = StringUtil.isEmpty(mDownloadInfo.author);
		boolean isDistrEmpty = StringUtil.isEmpty(mDownloadInfo.distributor_name);

		// タイトル、著者がともに得られない場合は、レイアウトを畳む
		if (isTitleEmpty && isAuthorEmpty) {
			mContentInfoLayout.setVisibility(View.GONE);
		}
		else {
	        mTitle.setText(mActivity.getString(R.string.detail_title) + ((isTitleEmpty)? " - " : mDownloadInfo.title));
	        mAuthor.setText(mActivity.getString(R.string.detail_auther) +  ((isAuthorEmpty)? " - " : mDownloadInfo.author));
	        // The distributor row is hidden when empty instead of showing " - ".
	        if (!isDistrEmpty) {
	        	mDistributer.setText(mActivity.getString(R.string.detail_distributor_name) + mDownloadInfo.distributor_name);
			}
	        else {
	        	mDistributer.setVisibility(View.GONE);
			}
		}
    }

    /**
     * A non-static inner class; its own fields shadow the outer ones, so it reports the info and
     * listener given to its constructor.
     */
    class BillingCallbackImpl implements BillingCallback
    {
    	private DownloadContentInfo mDownloadInfo;
    	private OnResultListener mResultListener;

		public BillingCallbackImpl(DownloadContentInfo downloadInfo, OnResultListener resultCallback)
		{
			mDownloadInfo = downloadInfo;
			mResultListener = resultCallback;
		}

		@Override
		public void onProcess(BillingResult billingResult, Object tag)
		{
			// Only a result with type 2 is acted on: status 1 reports DOWNLOAD, status 2 reports
			// CANCEL, and any other status or type gives no callback.
			if (billingResult.type == 2) {
                switch (billingResult.status) {
                case 1:
    				mResultListener.onResult(OnResultListener.ResultType.DOWNLOAD, mDownloadInfo, null);
                    break;
                case 2:
                    mResultListener.onResult(OnResultListener.ResultType.CANCEL, mDownloadInfo, null);
                    break;
				default:
					break;
                }
			}
		}
    }
}
