/*
 * Adapts the cloud shelf's content list to rows. createData turns each ContentInfo into a map of
 * thumbnail path, title, author and download id. getView binds a new or recycled row from that map
 * plus the download state held by WebBookShelfItemInfoManager. Each bound row is remembered by its
 * download id, so updateView can redraw one row when a task reports back without rebuilding the
 * list. A thumbnail missing on disk is fetched at most once per id for this adapter; the result
 * marks any error on the shared ItemInfo and then redraws the row.
 */
package net.calmera.bookend.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.calmera.bookend.Executor;
import net.calmera.bookend.R;
import net.calmera.bookend.asynctask.DownloadThumbnailTask;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.util.ImageUtil;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.util.Util;
import net.calmera.bookendlib.Logput;

/**
 * Cloud shelf rows. Each row renders from WebBookShelfItemInfoManager's ItemInfo: status text,
 * progress and the download, retry and cancel buttons, whose tag is the download id and whose XML
 * onClick handlers are in WebBookShelfActivity. Missing thumbnails are fetched on
 * DOWNLOAD_THUMBNAIL_EXECUTOR.
 */
public class WebBookShelfAdapter extends SimpleAdapter {
	private static final String THUMB_URL = "thumbnail_url";
	private static final String TITLE = "title";
	private static final String AUTHOR = "author";
	private static final String DOWNLOAD_ID = "downloadID";

	/**
	 * The base SimpleAdapter is given these mappings, but getView is overridden and binds every
	 * row itself.
	 */
	private static final String[] mFromTemplate = { THUMB_URL, TITLE, AUTHOR };
	private static final int[] mToTemplate = { R.id.web_row_thumbnail, R.id.web_row_title, R.id.web_row_author };
	/**
	 * Size limit passed to ImageUtil.loadImageFromFileWithMaxSize for each thumbnail.
	 */
	private static final int MAX_THUMB_SIZE = 300;

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The same list the base adapter holds; updateView edits its maps in place.
	 */
	private List<Map<String, Object>> mItems;
	/** the row view last bound to each download id, for updateView */
	private Map<String, View> mRowViews = new HashMap<String, View>();
	/** ids whose thumbnail was requested once by this adapter */
	private Set<String> mThumbRequested = new HashSet<String>();

	public WebBookShelfAdapter(Context context, List<Map<String, Object>> items) {
		super(context, items, R.layout.web_book_shelf_row, mFromTemplate, mToTemplate);
		// the activity's inflater, so the rows' XML onClick reaches the activity
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mItems = items;
	}

	public static List<Map<String, Object>> createData(Context context, List<ContentInfo> contentList) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// Order follows contentList, so position n is the n-th ContentInfo.
		for (ContentInfo info : contentList) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put(THUMB_URL, info.thumb_path);
			item.put(TITLE, info.title);
			item.put(AUTHOR, info.author);
			item.put(DOWNLOAD_ID, info.download_id);
			items.add(item);
		}
		return items;
	}

	/** Redraws the row of one download id, if it is on screen. */
	public void updateView(String downloadID) {
		// Only ids currently bound to a row are in mRowViews, so an id whose row was reused for
		// another item is skipped.
		View row = mRowViews.get(downloadID);
		if (row == null) {
			return;
		}
		// Linear search by id; only the first item with a matching id is rebound.
		for (Map<String, Object> item : mItems) {
			if (downloadID.equals(item.get(DOWNLOAD_ID))) {
				try {
					// a downloaded thumbnail has a new path in the DB
					item.put(THUMB_URL, Util.getContentInfoFromDownloadID(downloadID).thumb_path);
				} catch (Exception e) {
					Logput.e("ignored exception", e);
				}
				// The holder's id equals downloadID here, because mRowViews is keyed by the id
				// last bound to that view.
				bind((ViewHolder) row.getTag(), item);
				return;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			if (convertView == null) {
				// First use of a row view: its children are looked up once and cached in a holder
				// stored as the view's tag.
				convertView = mInflater.inflate(R.layout.web_book_shelf_row, parent, false);
				holder = new ViewHolder();
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.web_row_thumbnail);
				holder.title = (TextView) convertView.findViewById(R.id.web_row_title);
				holder.author = (TextView) convertView.findViewById(R.id.web_row_author);
				holder.status = (TextView) convertView.findViewById(R.id.web_row_status);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.web_row_progress);
				holder.download = (Button) convertView.findViewById(R.id.web_row_download);
				holder.retry = (Button) convertView.findViewById(R.id.web_row_retry);
				holder.cancel = (Button) convertView.findViewById(R.id.web_row_cancel);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// A recycled view first drops its old id from mRowViews, so updateView for the old
				// item never redraws a row that now shows another one.
				mRowViews.remove(holder.downloadID);
			}
			Map<String, Object> item = mItems.get(position);
			holder.downloadID = (String) item.get(DOWNLOAD_ID);
			mRowViews.put(holder.downloadID, convertView);
			bind(holder, item);
		} catch (Throwable t) {
			Logput.e("getView", t);
		}
		return convertView;
	}

	private void bind(ViewHolder holder, Map<String, Object> item) {
		String id = holder.downloadID;
		// Status, progress, licence and the thumbnail error flag come from the shared manager, not
		// from the row's map.
		WebBookShelfItemInfoManager.ItemInfo info = WebBookShelfItemInfoManager.getInstantce().getByDownloadID(id);

		holder.title.setText(viewStrSet((String) item.get(TITLE)));
		holder.author.setText(viewStrSet((String) item.get(AUTHOR)));
		holder.download.setTag(id);
		holder.retry.setTag(id);
		holder.cancel.setTag(id);

		boolean licensed = info.licenseStatus == WebBookShelfItemInfoManager.LicenseStatus.OK;
		WebBookShelfItemInfoManager.ItemStatus s = info.status;
		String status;
		switch (s) {
		case WAITING: status = mContext.getString(R.string.web_row_state_waiting); break;
		// The progress value is formatted into the downloading text; for example, 40 gives that
		// string with 40 filled in.
		case DOWNLOADING: status = mContext.getString(R.string.web_row_state_downloading, info.progress); break;
		case COMPLETED: status = mContext.getString(R.string.web_row_state_completed); break;
		case ERROR: status = mContext.getString(R.string.web_row_state_error); break;
		case WAIT_CANCEL: status = mContext.getString(R.string.web_row_state_wait_cancel); break;
		case CANCELED: status = mContext.getString(R.string.web_row_state_canceled); break;
		default: status = mContext.getString(R.string.web_row_state_init); break;
		}
		// A licence problem replaces the status text unless the book is already downloaded. For
		// example, an EXPIRED item in WAITING shows the expiry text.
		if (!licensed && s != WebBookShelfItemInfoManager.ItemStatus.COMPLETED) {
			status = licenseText(info.licenseStatus);
		}
		holder.status.setText(status);

		// The progress bar and cancel appear only while WAITING or DOWNLOADING. Download appears
		// only for a licensed item in INIT or CANCELED, and retry only for a licensed item in
		// ERROR.
		boolean running = s == WebBookShelfItemInfoManager.ItemStatus.WAITING || s == WebBookShelfItemInfoManager.ItemStatus.DOWNLOADING;
		holder.progress.setVisibility(running ? View.VISIBLE : View.GONE);
		holder.progress.setProgress(info.progress);
		holder.download.setVisibility(licensed && (s == WebBookShelfItemInfoManager.ItemStatus.INIT
				|| s == WebBookShelfItemInfoManager.ItemStatus.CANCELED) ? View.VISIBLE : View.GONE);
		holder.retry.setVisibility(licensed && s == WebBookShelfItemInfoManager.ItemStatus.ERROR ? View.VISIBLE : View.GONE);
		holder.cancel.setVisibility(running ? View.VISIBLE : View.GONE);

		bindThumbnail(holder, (String) item.get(THUMB_URL), info);
	}

	private String licenseText(WebBookShelfItemInfoManager.LicenseStatus status) {
		switch (status) {
		case EXPIRED: return mContext.getString(R.string.expiry_date_error);
		case NO_VIEW_COUNT: return mContext.getString(R.string.browse_count_error);
		case INVALID_PLATFORM: return mContext.getString(R.string.invalid_platform_error);
		// Any other non-OK status falls back to the generic licence text.
		default: return mContext.getString(R.string.web_row_license_ng);
		}
	}

	private void bindThumbnail(ViewHolder holder, String path, final WebBookShelfItemInfoManager.ItemInfo info) {
		// A thumbnail already on disk is shown and nothing is fetched. If decoding fails, the code
		// falls through to the placeholder and fetch path below.
		if (Util.isFileExist(path)) {
			try {
				Bitmap bmp = ImageUtil.loadImageFromFileWithMaxSize(path, MAX_THUMB_SIZE);
				holder.thumbnail.setImageBitmap(bmp);
				return;
			} catch (Throwable t) {
				Logput.e("setImageBitmap", t);
			}
		}
		// No image at all, or the alert icon once a fetch for this item has failed.
		holder.thumbnail.setImageDrawable(info.loadThumbError
				? mContext.getResources().getDrawable(android.R.drawable.ic_dialog_alert) : null);
		// Set.add returns false for an id already requested, so each id is fetched at most once
		// per adapter, and never once an error is flagged.
		if (info.loadThumbError || !mThumbRequested.add(holder.downloadID)) {
			return;
		}
		new DownloadThumbnailTask(holder.downloadID, new DownloadThumbnailTask.ResultListener() {
			@Override
			public void onResult(DownloadThumbnailTask task, Type resultType, String errorMessage) {
				if (resultType == Type.ERROR) {
					// The flag lives on the shared ItemInfo, so later binds show the alert icon
					// and skip any further fetch.
					info.loadThumbError = true;
				}
				// Redraws only if the id's row is still bound. updateView also reloads the
				// thumbnail path from the DB, so a successful fetch is picked up there.
				updateView(task.getDownloadID());
			}
		}).executeOnExecutor(Executor.DOWNLOAD_THUMBNAIL_EXECUTOR);
	}

	private String viewStrSet(String src) {
		// Text that StringUtil.isEmpty treats as empty is shown as " - ".
		return StringUtil.isEmpty(src) ? " - " : src;
	}

	/**
	 * Cached child views of one row, plus the download id the row currently shows, which links the
	 * view to its mRowViews entry.
	 */
	private static class ViewHolder {
		String downloadID;
		ImageView thumbnail;
		TextView title;
		TextView author;
		TextView status;
		ProgressBar progress;
		Button download;
		Button retry;
		Button cancel;
	}
}
