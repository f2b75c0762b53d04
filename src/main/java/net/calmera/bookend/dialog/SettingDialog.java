/*
 * Lets the user choose a sort order and, for the cloud library only, a filter, storing both in
 * BookendAppPref. show inflates the layout, and the init methods load the current preferences into
 * two spinners. On OK the save methods write back any changed values, and resultHandler.updated is
 * called once if either changed; Cancel discards everything. Spinner positions map to preference
 * constants through two static arrays, whose order must match the label arrays built in the init
 * methods.
 */
package net.calmera.bookend.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import net.calmera.bookend.BookendAppPref;
import net.calmera.bookend.R;

public class SettingDialog {
	public enum Type {
		BookShelf,
		CloudLibrary
	}

	public interface ResultHandler {
		public void updated();
	}

	// ソート順取得用の定数配列
	private static int [] sortTypePrefValueArray = {
		BookendAppPref.SORT_TYPE_DOWNLOAD_DATE_DESC,
		BookendAppPref.SORT_TYPE_DOWNLOAD_DATE_ASC,
		BookendAppPref.SORT_TYPE_TITLE_DESC,
		BookendAppPref.SORT_TYPE_TITLE_ASC
	};

	/**
	 * resultHandler is only called after OK with a change, but it must be non-null whenever that
	 * can happen.
	 */
	public static void show(final Activity activity, final Type type, final ResultHandler resultHandler) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final View settingDialog = inflater.inflate(R.layout.setting_dialog, null);

        // ソートタイプ、フィルタタイプの設定
        initSortType(activity, settingDialog, type);
        initFilterType(activity, settingDialog, type);

        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.setting_dialog_title))
                .setView(settingDialog)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Both saves run as separate statements, so a sort change does not keep
                    	// the filter from being saved.
                    	boolean bSortChanged = saveSortType(activity, settingDialog, type);
                    	boolean bFilterChanged = saveFilterType(activity, settingDialog, type);
                    	if (bSortChanged || bFilterChanged) {
                    		// Called at most once per OK, even when both settings changed.
                    		resultHandler.updated();
                    	}
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel),null)
                .show();
	}

	private static void initSortType(Activity activity, View settingDialog, Type type) {
		// タイトル設定
		((TextView)settingDialog.findViewById(R.id.text_sort_type))
				.setText(activity.getString(R.string.menu_sort));

		// ソート順の設定値を取得
		int sortType = 0;
		switch (type) {
			case BookShelf:
				sortType = BookendAppPref.getInstance(activity).getSortType();
				break;
			case CloudLibrary:
				sortType = BookendAppPref.getInstance(activity).getCloudLibrarySortType();
				break;
		}

		// ソート順の選択項目設定
		String [] sortTypeList = {
			activity.getString(R.string.descend_date),
			activity.getString(R.string.ascend_date),
			activity.getString(R.string.descend_title),
			activity.getString(R.string.ascend_title)
		};

		// Position i shows sortTypeList[i] and maps to sortTypePrefValueArray[i]; for example,
		// position 2 is the descending-title label and SORT_TYPE_TITLE_DESC.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (String item: sortTypeList) {
			adapter.add(item);
		}

		Spinner sortTypeSpinner = (Spinner)settingDialog.findViewById(R.id.spinner_sort_type);
		sortTypeSpinner.setAdapter(adapter);
		// A stored value not found in the array selects position 0.
		sortTypeSpinner.setSelection(sortTypeArrayIndexFromPrefValue(sortType));
	}

	// ソート順取得用定数からSpinnerindexへの変換
	private static int sortTypeArrayIndexFromPrefValue(int PrefValue) {
		// Linear search; a stored SORT_TYPE_TITLE_ASC returns 3.
		for (int i=0; i<sortTypePrefValueArray.length; i++) {
			if (sortTypePrefValueArray[i] == PrefValue) {
				return i;
			}
		}
		// 該当しない場合のデフォルト値は先頭の項目
		return 0;
	}

	// ソートタイプに応じた定数の取得
	private static int sortPrefValueFromArrayIndex(int index) {
		// The index is a spinner position, 0 to 3 given the four-item adapter.
		return sortTypePrefValueArray[index];
	}

	/**
	 * The preference is written, and true returned, only when the selection differs from the
	 * stored value for this Type.
	 */
	private static boolean saveSortType(Activity activity, View settingDialog, Type type) {
		Spinner spinner = (Spinner)settingDialog.findViewById(R.id.spinner_sort_type);
		int selectedItemId = sortPrefValueFromArrayIndex(spinner.getSelectedItemPosition());

		switch (type) {
			case BookShelf:
				// 変更がない場合は更新処理を行わない
				if (BookendAppPref.getInstance(activity).getSortType() != selectedItemId) {
					BookendAppPref.getInstance(activity).setSortType(selectedItemId);
					return true;
				}
				break;
			case CloudLibrary:
				// 変更がない場合は更新処理を行わない
				if (BookendAppPref.getInstance(activity).getCloudLibrarySortType() != selectedItemId) {
					BookendAppPref.getInstance(activity).setCloudLibrarySortType(selectedItemId);
					return true;
				}
				break;
		}

		return false;
	}

	// ----- フィルタタイプの設定 -----

	// フィルター取得用の定数配列
	private static int [] filterTypePrefValueArray = {
		BookendAppPref.FILTER_VIEW_DELETE_CONTENTS,
		BookendAppPref.FILTER_VIEW_ALL_CONTENTS,
	};

	/**
	 * For BookShelf the filter row is hidden and its spinner never filled; saveFilterType skips
	 * that case to match.
	 */
	private static void initFilterType(Activity activity, View settingDialog, Type type) {

		// ブックシェルフの場合は、フィルターの設定を非表示
		if (type == Type.BookShelf) {
			((LinearLayout)settingDialog.findViewById(R.id.layout_filter_type)).setVisibility(View.GONE);
			return;
		}

		// タイトル設定
		((TextView)settingDialog.findViewById(R.id.text_filter_type))
				.setText(activity.getString(R.string.menu_filter));

		// フィルタの設定値を取得
		int filterType = 0;
		// Only CloudLibrary reaches this switch, because BookShelf has already returned.
		switch (type) {
			case CloudLibrary:
				filterType = BookendAppPref.getInstance(activity).getCloudLibraryFilterType();
				break;
		}

		// フィルタの選択項目設定
		String [] filterTypeList = {
			activity.getString(R.string.menu_filter_yet),
			activity.getString(R.string.menu_filter_all)
		};

		// Position 0 or 1 of the adapter maps to filterTypePrefValueArray at the same index, so
		// both lists must keep the same order.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (String item: filterTypeList) {
			adapter.add(item);
		}

		Spinner filterTypeSpinner = (Spinner)settingDialog.findViewById(R.id.spinner_filter_type);
		filterTypeSpinner.setAdapter(adapter);
		filterTypeSpinner.setSelection(filterTypeArrayIndexFromPrefValue(filterType));
	}

	// フィルタ取得用定数からSpinnerindexへの変換
	private static int filterTypeArrayIndexFromPrefValue(int PrefValue) {
		// For example, a stored FILTER_VIEW_ALL_CONTENTS returns 1; an unknown value falls through
		// to 0.
		for (int i=0; i<filterTypePrefValueArray.length; i++) {
			if (filterTypePrefValueArray[i] == PrefValue) {
				return i;
			}
		}
		// 該当しない場合のデフォルト値は先頭の項目
		return 0;
	}

	// フィルタタイプに応じた定数の取得
	private static int filterPrefValueFromArrayIndex(int index) {
		// The index is 0 or 1, the spinner positions of the two-item adapter.
		return filterTypePrefValueArray[index];
	}

	private static boolean saveFilterType(Activity activity, View settingDialog, Type type) {
		// ブックシェルフの場合は、フィルタの保存はなし
		if (type == Type.BookShelf) {
			return false;
		}

		Spinner spinner = (Spinner)settingDialog.findViewById(R.id.spinner_filter_type);
		int selectedItemId = filterPrefValueFromArrayIndex(spinner.getSelectedItemPosition());

		// Comparing first avoids a write, and a needless reload, when the filter is unchanged.
		if (BookendAppPref.getInstance(activity).getCloudLibraryFilterType() != selectedItemId) {
			BookendAppPref.getInstance(activity).setCloudLibraryFilterType(selectedItemId);
			return true;
		}

		return false;
	}
}
