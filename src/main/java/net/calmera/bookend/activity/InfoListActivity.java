/*
 * Shows the app's messages from Bookend.GetAppMessage as a list and opens a detail dialog for a
 * tapped message. onCreate loads the messages once into an InfoListItemAdapter. Its rows show the
 * title and notice date, an unread badge while view_date is empty, and a priority badge when
 * priority is 1. Tapping a row calls showDetailDialog, which fills the detail layout, sets the
 * message's view_date to the current UTC time, sends that through EditAppMessage and then shows an
 * AlertDialog. The tapped row is then rebound so its unread badge follows the new view_date.
 */
package net.calmera.bookend.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.MessageInfo;
import net.calmera.bookend.sdk.api.param.EditAppMessageParam;
import net.calmera.bookend.sdk.api.param.GetAppMessageParam;
import net.calmera.bookend.sdk.util.DateUtil;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.sdk.util.Util;
import net.calmera.bookend.util.UIUtil;
import net.calmera.bookendlib.Logput;
import net.calmera.bookendlib.util.URLUtil;

public class InfoListActivity extends BookendActivity {
	/**
	 * Set once in onCreate and not replaced afterwards.
	 */
	ListView listView;
	InfoListItemAdapter itemAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything in onCreate, including the GetAppMessage call, is caught as a Throwable; a
		// failure is only logged, and any setup after the failing step is left undone.
		try {
			Logput.v("------< InfoListActivity:onCreate >------");
			super.onCreate(savedInstanceState);
			setContentView(R.layout.info_list);

			GetAppMessageParam param = new GetAppMessageParam();
			// Messages are added to the adapter in the order GetAppMessage returns them for this
			// sort_type.
			param.sort_type = 1;
			List<MessageInfo> messages = Bookend.GetAppMessage(param);

			itemAdapter = new InfoListItemAdapter(this);
			for (MessageInfo message : messages) {
				itemAdapter.add(message);
			}
			listView = (ListView) findViewById(R.id.info_list_view);
			listView.setDivider(null);
			listView.setAdapter(itemAdapter);
			// Inside the anonymous listener "this" means the listener, so the activity is captured
			// here for showDetailDialog.
			final InfoListActivity activity = this;
			listView.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> list, View view, int position, long id) {
					MessageInfo item = (MessageInfo) list.getItemAtPosition(position);
					Logput.v("click item = " + item);
					showDetailDialog(activity, item);
					// showDetailDialog has already set item.view_date, so rebinding the clicked
					// row into its existing view makes isEmpty(view_date) false and hides the
					// unread badge without reloading the list.
					itemAdapter.getView(position, view, null);
				}
			});
		} catch (Throwable t) {
			Logput.e("onCreate", t);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			Logput.v("------< InfoListActivity:onDestroy >------");
			super.onDestroy();
		} catch (Throwable t) {
			Logput.e("onDestroy", t);
		}
	}

	@Override
	protected void onResume() {
		try {
			Logput.v("------< InfoListActivity:onResume >------");
			super.onResume();
		} catch (Throwable t) {
			Logput.e("onResume", t);
		}
	}

	@Override
	protected void onPause() {
		try {
			Logput.v("------< InfoListActivity:onPause >------");
			super.onPause();
		} catch (Throwable t) {
			Logput.e("onPause", t);
		}
	}

	/**
	 * Works for any Activity, since it is static and needs only the message. The view is inflated
	 * with no parent because the dialog hosts it. Every image in the detail view is opened and
	 * decoded on the calling thread before the dialog appears.
	 */
	public static void showDetailDialog(final Activity context, final MessageInfo item) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View detailView = inflater.inflate(R.layout.info_detail, null);
		initInfoDetailView(context, detailView, item);

		// 既読処理を行う
		try {
			// 表示日時をセットする
			item.view_date = DateUtil.calendarToString(DateUtil.getNowUTC());
			// App情報の変更(表示日時)
			EditAppMessageParam param = new EditAppMessageParam();
			param.edit_type = 1;
			param.message_id = item.message_id;
			param.view_date = item.view_date;
			// If EditAppMessage fails the error is only logged, but item.view_date has already
			// been set in memory, so the list still shows the message as read for the lifetime of
			// this adapter.
			Bookend.EditAppMessage(param);
		} catch (BookendException e) {
			Logput.e("Bookend.EditAppMessage", e);
		}

		// AlertDialog表示
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
		alertDialogBuilder.setTitle(Util.getLocaleMessageFromMultiLanguageString(item.title));
		alertDialogBuilder.setView(detailView);
		alertDialogBuilder.setPositiveButton(context.getString(R.string.info_detail_close),
				new DialogInterface.OnClickListener() {
					// Closing the dialog is all the button does; the read stamp is already written
					// before the dialog is shown.
					public void onClick(DialogInterface dialog, int which) {
						// NOP
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Loads one image slot. A null or empty path hides the ImageView. Otherwise the bitmap is
	 * decoded from the stream opened on imagePath, and a click on the image opens linkURL.
	 */
	private static void initImageView(final Context context, ImageView imageView, String imagePath,
			final String linkURL) {
		try {
			if (imagePath != null && imagePath.length() > 0) {
				InputStream inputStream = URLUtil.openStream(imagePath);
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(inputStream);
				} finally {
					// Closed in finally so the stream is released even when decoding throws.
					inputStream.close();
				}
				imageView.setImageBitmap(bitmap);

				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Logput.v("Open: " + linkURL);
						net.calmera.bookend.util.Util.openURL(context, linkURL);
					}
				});
			} else {
				imageView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// Any failure, such as the URL not opening or the close throwing, hides the slot
			// instead of leaving a blank image.
			Logput.e("initImageView", e);
			imageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the detail layout: text and notice date, five image slots each paired with its own
	 * link, and the navigation button. Every string passes through
	 * getLocaleMessageFromMultiLanguageString first, so each field can carry several languages.
	 */
	private static void initInfoDetailView(Context context, View detailView, MessageInfo item) {
		TextView textView;
		textView = (TextView) detailView.findViewById(R.id.info_detail_text);
		textView.setText(Util.getLocaleMessageFromMultiLanguageString(item.text));

		textView = (TextView) detailView.findViewById(R.id.info_detail_notice_date);
		textView.setText(UIUtil.getUIDateString(context, item.notice_date, false));

		String imagePath;
		String linkURL;
		ImageView imageView;

		// The five slots repeat one pattern, so a slot whose localized URL is empty simply
		// disappears from the dialog.
		imagePath = Util.getLocaleMessageFromMultiLanguageString(item.image1_url);
		linkURL = Util.getLocaleMessageFromMultiLanguageString(item.image1_link);
		imageView = (ImageView) detailView.findViewById(R.id.info_detail_image1);
		initImageView(context, imageView, imagePath, linkURL);

		imagePath = Util.getLocaleMessageFromMultiLanguageString(item.image2_url);
		linkURL = Util.getLocaleMessageFromMultiLanguageString(item.image2_link);
		imageView = (ImageView) detailView.findViewById(R.id.info_detail_image2);
		initImageView(context, imageView, imagePath, linkURL);

		imagePath = Util.getLocaleMessageFromMultiLanguageString(item.image3_url);
		linkURL = Util.getLocaleMessageFromMultiLanguageString(item.image3_link);
		imageView = (ImageView) detailView.findViewById(R.id.info_detail_image3);
		initImageView(context, imageView, imagePath, linkURL);

		imagePath = Util.getLocaleMessageFromMultiLanguageString(item.image4_url);
		linkURL = Util.getLocaleMessageFromMultiLanguageString(item.image4_link);
		imageView = (ImageView) detailView.findViewById(R.id.info_detail_image4);
		initImageView(context, imageView, imagePath, linkURL);

		imagePath = Util.getLocaleMessageFromMultiLanguageString(item.image5_url);
		linkURL = Util.getLocaleMessageFromMultiLanguageString(item.image5_link);
		imageView = (ImageView) detailView.findViewById(R.id.info_detail_image5);
		initImageView(context, imageView, imagePath, linkURL);

		final String navigation_url = Util.getLocaleMessageFromMultiLanguageString(item.navigation_url);
		final String navigationTitle = Util.getLocaleMessageFromMultiLanguageString(item.navigation_title);
		Button linkButton = (Button) detailView.findViewById(R.id.info_detail_link_button);
		// The button needs both a URL and a title; if either is empty after localization, it is
		// removed from the layout.
		if (StringUtil.isNotEmpty(navigation_url) && StringUtil.isNotEmpty(navigationTitle)) {
			linkButton.setText(navigationTitle);
			linkButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A failure to open the URL is logged here so a click cannot crash the dialog.
					try {
						Logput.v("Open: " + navigation_url);
						net.calmera.bookend.util.Util.openURL(context, navigation_url);
					} catch (Throwable t) {
						Logput.e("Util.openURL: " + navigation_url, t);
					}
				}
			});
		} else {
			linkButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Non-static because it inflates rows with the enclosing activity's getLayoutInflater.
	 */
	class InfoListItemAdapter extends ArrayAdapter<MessageInfo> {
		public InfoListItemAdapter(Context context) {
			super(context, R.layout.info_list_item);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row is reused as is; every field and badge below is reset on each bind,
			// so nothing from the old item stays visible.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.info_list_item, parent, false);
			}

			MessageInfo item = getItem(position);

			TextView textView;
			textView = (TextView) view.findViewById(R.id.info_list_item_title);
			textView.setText(Util.getLocaleMessageFromMultiLanguageString(item.title));

			textView = (TextView) view.findViewById(R.id.info_list_item_notice_date);
			textView.setText(UIUtil.getUIDateString(getContext(), item.notice_date, false));

			textView = (TextView) view.findViewById(R.id.info_list_badge_read);
			// The unread badge shows while view_date is null or empty, and disappears once
			// showDetailDialog has stamped it.
			textView.setVisibility(StringUtil.isEmpty(item.view_date) ? View.VISIBLE : View.GONE);

			textView = (TextView) view.findViewById(R.id.info_list_badge_priority);
			// The priority badge shows only when priority equals exactly 1; any other value hides
			// it.
			textView.setVisibility((item.priority == 1) ? View.VISIBLE : View.GONE);

			return view;
		}
	}
}
