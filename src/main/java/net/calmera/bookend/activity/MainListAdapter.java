/*
 * Binds content entries to rows of the main_list layout showing thumbnail, title, author and a
 * licence status text. createData turns each ContentInfo into a map keyed by the constants below
 * and computes the status with Bookend.CheckLicense at build time, not on each bind. The adapter
 * is then built over that list, and getData returns the same list object. getView reuses rows
 * through a ViewHolder stored in the view tag and loads the thumbnail from its path on every bind,
 * passing MAX_THUMB_SIZE as the size limit.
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
import android.widget.TextView;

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

public class MainListAdapter extends SimpleAdapter {
	/**
	 * Map keys shared by createData and getView; a key changed in one place must match the other.
	 */
	private static final String THUMB_URL = "thumbnail_url";
	private static final String TITLE = "title";
	private static final String AUTHOR = "author";
	private static final String STATUS = "status";
	/**
	 * Stored in each row map next to the displayed values; getView does not read it.
	 */
	private static final String DOWNLOAD_ID = "downloadID";

	private LayoutInflater mInflater;
	/**
	 * Passed to SimpleAdapter, but getView is overridden and binds the views itself through the
	 * ViewHolder.
	 */
	private static final String[] mFromTemplate = { THUMB_URL, TITLE, AUTHOR, STATUS };
	private static final int[] mToTemplate = { R.id.thumbnail, R.id.title, R.id.author, R.id.status };
	private static final int MAX_THUMB_SIZE = 300;
	private Context mContext;
	/**
	 * The same list the superclass was given, so positions from getView index both alike.
	 */
	private List<Map<String, Object>> mItems;

	public MainListAdapter(Context context, List<Map<String, Object>> items) {
		super(context, items, R.layout.main_list, mFromTemplate, mToTemplate);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mItems = items;
	}

	/**
	 * An empty contentList yields an empty list, so the adapter shows no rows.
	 */
	public static List<Map<String, Object>> createData(Context context, List<ContentInfo> contentList) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		for (ContentInfo info : contentList) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put(THUMB_URL, info.thumb_path);
			item.put(TITLE, info.title);
			item.put(AUTHOR, info.author);
			item.put(STATUS, getStatus(context, info));
			item.put(DOWNLOAD_ID, info.download_id);

			items.add(item);
		}
		return items;
	}

	public List<Map<String, Object>> getData() {
		return mItems;
	}

	/**
	 * Checks run in order (platform, then expiry, then view count), and the first one whose value
	 * is 0 decides the message. For example, not_expired 0 and view_counts 0 gives the expiry
	 * message. If all pass, or CheckLicense throws, the status is an empty string.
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
			Map<String, Object> item = mItems.get(position);
			// A null entry returns the recycled view unchanged, which is null when nothing was
			// recycled.
			if (item == null) {
				return convertView;
			}

			ViewHolder holder;
			if (convertView == null) {
				// A new row builds its holder once and stores it as the tag, so recycled rows skip
				// the findViewById lookups.
				convertView = mInflater.inflate(R.layout.main_list, null);
				holder = new ViewHolder();
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
				holder.waitBar = (ProgressBar) convertView.findViewById(R.id.WaitBar);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.autor = (TextView) convertView.findViewById(R.id.author);
				holder.status = (TextView) convertView.findViewById(R.id.status);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// An empty or null title or author is shown as " - " so the row never appears blank.
			holder.title.setText(viewStrSet((String) item.get(TITLE)));
			holder.autor.setText(viewStrSet((String) item.get(AUTHOR)));
			holder.status.setText((String) item.get(STATUS));

			// Reset on every bind so a recycled row never keeps the wait bar or a hidden
			// thumbnail.
			holder.waitBar.setVisibility(View.GONE);
			holder.thumbnail.setVisibility(View.VISIBLE);

			try {
				// A null thumbnail path throws on toString here, and that failure, like a failed
				// load, shows the alert icon instead.
				Bitmap bmp = ImageUtil.loadImageFromFileWithMaxSize(item.get(THUMB_URL).toString(), MAX_THUMB_SIZE);
				holder.thumbnail.setImageBitmap(bmp);
			} catch (Throwable t) {
				Logput.e("setImageBitmap", t);
				holder.thumbnail.setImageDrawable(mContext.getResources().getDrawable(
						android.R.drawable.ic_dialog_alert));
			}
		} catch (Throwable t) {
			// Any other failure is logged and the row is returned as far as it was bound.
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
		TextView title;
		TextView autor;
		TextView status;
	}
}
