/*
 * Binds content entries to cells of the main_thumbnail layout, showing a thumbnail with an expire
 * overlay and a new-item overlay. createData turns each ContentInfo into a map whose flags are
 * computed once: EXPIRE from Bookend.CheckLicense and NEW_ITEM from last_access_date, both as "1",
 * "0" or "" on failure. When there is no content, a single DUMMY map is added so the adapter still
 * has one cell, and getView leaves that cell blank. Cells are recycled through a ViewHolder kept
 * in the view tag, and the thumbnail is decoded from its path on each bind.
 */
package net.calmera.bookend.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.data.CheckLicenseResult;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.util.ImageUtil;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookendlib.Logput;

public class MainThumbnailAdapter extends SimpleAdapter {
	private static final String THUMB_URL = "thumbnail_url";
	private static final String TITLE = "title";
	private static final String AUTHOR = "author";
	private static final String STATUS = "status";
	private static final String DOWNLOAD_ID = "downloadID";
	/**
	 * Flag keys: EXPIRE and NEW_ITEM hold "1", "0" or "", and DUMMY marks the placeholder entry.
	 */
	private static final String EXPIRE = "expire";
	private static final String NEW_ITEM = "new_item";
	private static final String DUMMY = "dummy";

	private LayoutInflater mInflater;
	/**
	 * Passed to SimpleAdapter only; getView binds the overlays and thumbnail itself and shows no
	 * title, author or status text.
	 */
	private static final String[] mFromTemplate = { THUMB_URL, TITLE, AUTHOR, STATUS };
	private static final int[] mToTemplate = { R.id.thumbnail, R.id.title, R.id.author, R.id.status };
	private static final int MAX_THUMB_SIZE = 300;
	private Context mContext;
	private List<Map<String, Object>> mItems;

	public MainThumbnailAdapter(Context context, List<Map<String, Object>> items) {
		super(context, items, R.layout.main_thumbnail, mFromTemplate, mToTemplate);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mItems = items;
	}

	public static List<Map<String, Object>> createData(Context context, List<ContentInfo> contentList) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		for (ContentInfo info : contentList) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put(THUMB_URL, info.thumb_path);
			item.put(TITLE, info.title);
			item.put(AUTHOR, info.author);
			// The status string is stored for each entry, although getView here does not display
			// it.
			item.put(STATUS, getStatus(context, info));
			item.put(EXPIRE, checkExpired(context, info));
			item.put(NEW_ITEM, checkNewItem(context, info));
			item.put(DOWNLOAD_ID, info.download_id);
			items.add(item);
		}
		// With no content the list holds one map containing only DUMMY="1", so a caller can never
		// get an empty adapter from this method.
		if (items.size() == 0) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put(DUMMY, "1");
			items.add(item);
		}
		return items;
	}

	public List<Map<String, Object>> getData() {
		return mItems;
	}

	/**
	 * Returns "1" when CheckLicense reports not_expired as 0, "0" otherwise, and "" when
	 * CheckLicense throws; getView hides the overlay for both "0" and "".
	 */
	private static String checkExpired(Context context, ContentInfo info) {
		String rc = "";
		try {
			CheckLicenseResult result = Bookend.CheckLicense(info);
			if (result.not_expired == 0) {
				rc = "1";
			} else {
				rc = "0";
			}
		} catch (Throwable t) {
			Logput.i("ignore error", t);
		}
		return rc;
	}

	/**
	 * "1" when last_access_date is null or empty, "0" when it has a value.
	 */
	private static String checkNewItem(Context context, ContentInfo info) {
		String rc = "";
		try {
			if (StringUtil.isNotEmpty(info.last_access_date)) {
				rc = "0";
			} else {
				rc = "1";
			}
		} catch (Throwable t) {
			Logput.i("ignore error", t);
		}
		return rc;
	}

	/**
	 * Same ordered licence checks as the list adapter: platform, then expiry, then view count,
	 * with an empty string when all pass or on error.
	 */
	private static String getStatus(Context context, ContentInfo info) {
		String rc = "";
		try {
			CheckLicenseResult result = Bookend.CheckLicense(info);
			if (result.not_invalid_platform == 0) {
				return context.getString(R.string.invalid_platform_error);
			}
			if (result.not_expired == 0) {
				return context.getString(R.string.expiry_date_error);
			}
			if (result.view_counts == 0) {
				return context.getString(R.string.browse_count_error);
			}
		} catch (Throwable t) {
			Logput.i("ignore error", t);
		}
		return rc;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// A null entry returns the recycled view unchanged.
			Map<String, Object> item = mItems.get(position);
			if (item == null) {
				return convertView;
			}

			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.main_thumbnail, null);
				holder = new ViewHolder();
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
				holder.waitBar = (ProgressBar) convertView.findViewById(R.id.WaitBar);
				holder.expire = (ImageView) convertView.findViewById(R.id.expire);
				holder.newItem = (ImageView) convertView.findViewById(R.id.newitem);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Checked after the holder is set up, so the placeholder cell is a plain inflated
			// layout with nothing bound; the wait bar and overlays stay as the layout defines
			// them.
			if (item.get(DUMMY) != null) {
				return convertView;
			}

			holder.waitBar.setVisibility(View.GONE);
			holder.thumbnail.setVisibility(View.VISIBLE);
			// The overlay is raised above the thumbnail and shown only for "1". Both branches run
			// on every bind, so a recycled cell never keeps the previous item's overlay.
			if (item.get(EXPIRE).toString() == "1") {
				holder.expire.bringToFront();
				holder.expire.setVisibility(View.VISIBLE);
			} else {
				holder.expire.invalidate();
				holder.expire.setVisibility(View.GONE);
			}
			// Same show or hide rule for the new-item overlay, driven by the NEW_ITEM flag.
			if (item.get(NEW_ITEM).toString() == "1") {
				holder.newItem.bringToFront();
				holder.newItem.setVisibility(View.VISIBLE);
			} else {
				holder.newItem.invalidate();
				holder.newItem.setVisibility(View.GONE);
			}

			try {
				// A missing path or a failed load shows the system alert icon in place of the
				// thumbnail.
				Bitmap bmp = ImageUtil.loadImageFromFileWithMaxSize(item.get(THUMB_URL).toString(), MAX_THUMB_SIZE);
				holder.thumbnail.setImageBitmap(bmp);
			} catch (Throwable t) {
				Logput.e("setImageBitmap", t);
				holder.thumbnail.setImageDrawable(mContext.getResources().getDrawable(
						android.R.drawable.ic_dialog_alert));
			}
		} catch (Throwable t) {
			// Any other failure is logged and the cell is returned as far as it was bound.
			Logput.e("getView", t);
		}
		return convertView;
	}

	private String viewStrSet(String src) {
		return StringUtil.isEmpty(src) ? " - " : src;
	}

	private static class ViewHolder {
		ImageView thumbnail;
		ProgressBar waitBar;
		ImageView expire;
		ImageView newItem;
	}
}
