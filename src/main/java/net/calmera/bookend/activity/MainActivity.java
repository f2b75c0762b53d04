/*
 * Runs the app's bookshelf screen. On each resume it either shows the shelf at once or, the first
 * time, runs app initialization and an update check before doing so. It then handles the launch
 * intent, possibly opening, downloading or authorizing content, and reopens any book left open.
 * Every refresh goes through updateBookshelf, which saves the scroll position and posts a message.
 * The handler rebuilds only when the shared BookendAppSetting dirty flag is set. A rebuild
 * inflates the grid or list layout for shelf_mode, loads contents in a background task, then binds
 * adapters, listeners and the label drawer.
 */
package net.calmera.bookend.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

import net.calmera.bookend.BookendAppPref;
import net.calmera.bookend.BookendAppSetting;
import net.calmera.bookend.DownloadContent;
import net.calmera.bookend.R;
import net.calmera.bookend.asynctask.DownloadFromCloudLibraryTask;
import net.calmera.bookend.asynctask.GetAppMessageTask;
import net.calmera.bookend.asynctask.GetContentsTask;
import net.calmera.bookend.asynctask.InitAppTask;
import net.calmera.bookend.asynctask.RegistCustomAuthTask;
import net.calmera.bookend.asynctask.StopViewContentTask;
import net.calmera.bookend.dialog.ContentDetailDialog;
import net.calmera.bookend.dialog.PromoteRegistCloudLibraryDialog;
import net.calmera.bookend.dialog.SettingDialog;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.BookendProcessStartupParamImpl;
import net.calmera.bookend.sdk.api.data.ApiCallback;
import net.calmera.bookend.sdk.api.data.ApiCallbackInfo;
import net.calmera.bookend.sdk.api.data.CallbackInfo;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.data.CustomAuthInfo;
import net.calmera.bookend.sdk.api.data.DownloadContentInfo;
import net.calmera.bookend.sdk.api.data.LabelInfo;
import net.calmera.bookend.sdk.api.data.ProcessStartupResult;
import net.calmera.bookend.sdk.api.param.CheckUpdateParam;
import net.calmera.bookend.sdk.api.param.GetContentParam;
import net.calmera.bookend.sdk.api.param.GetLabelsParam;
import net.calmera.bookend.sdk.api.param.GetSettingParam;
import net.calmera.bookend.sdk.api.param.ProcessStartupParam;
import net.calmera.bookend.sdk.api.param.ShowReadingLogDialogParam;
import net.calmera.bookend.sdk.morisawa.MCMagazineViewerUtil;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.util.CustomAppUtil;
import net.calmera.bookend.util.Util;
import net.calmera.bookend.view.BookshelfView;
import net.calmera.bookendlib.Logput;

/**
 * Covers the deprecated APIs used below, such as the no-argument Handler constructor,
 * Resources.getDrawable(int) and AsyncTask.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends BookendActivity {
	private LinearLayout mLayout;
	/**
	 * Self reference set in onCreate, so the inner listener classes can pass the activity to
	 * dialogs and viewContent.
	 */
	private MainActivity mActivity;
	/**
	 * Only the view matching shelf_mode is assigned by _updateBookshelf; the other keeps whatever
	 * it held before the last mode switch, or null.
	 */
	private BookshelfView mThumbnailView;
	private ListView mMainList;
	private ImageButton mMenuButton;
	private ImageButton mInfoButton;
	private ImageButton mChangeShelfButton;
	
	private DrawerLayout mDrawerLayout;
	
	/**
	 * Read from the "Settings" preferences in onCreate, flipped and written back by
	 * ChangeShelfButtonClickListener, and checked on every rebuild to choose grid or list.
	 */
	private int shelf_mode;

	private ImageView newItem;
	private ImageView expire;

	/**
	 * Re-initialized on every rebuild, because each setContentView call replaces the menu bar
	 * views it binds to.
	 */
	private MenuBarSubActivity mMenuBarSubActivity = new MenuBarSubActivity();
	
	public static int mStatusbarHeight;
	/**
	 * Static, so the saved scroll offset outlives a recreated activity in the same process;
	 * updateBookshelf writes it and _showContentsList reads it.
	 */
	private static int itemPosition ; // top of view 
	private static int position ;  // item number in listview or gridview

	/**
	 * Stops a second InitAppTask while one is running, for example when onResume fires again
	 * before the first task reports. The result listener clears it.
	 */
	private boolean executingInitAppTask = false;
	/**
	 * Built while the activity is constructed on the main thread, so view rebuilding always runs
	 * on the UI thread, even when updateBookshelf is called from background callbacks.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Several queued UPDATE_BOOKSHELF messages coalesce: the first clears the dirty
				// flag and rebuilds, and the later ones find it false and do nothing. Other
				// message codes are ignored.
				if (msg.what == HandlerMessage.UPDATE_BOOKSHELF) {
					// Check whether any activity update the bookshelf
					if(BookendAppSetting.getInstance().isBookShelfDurty){
						// Reset the flag
						BookendAppSetting.getInstance().isBookShelfDurty = false;
						// Update the bookshelf
						_updateBookshelf();
					}
				}
			}
			catch (Exception e) {
				// Exceptions are shown to the user with their message; other Throwables are only
				// logged.
				Logput.e("handleMessage", e);
				showErrorDialog(e.getMessage());
			}
			catch (Throwable t) {
				Logput.e("handleMessage", t);
			}
		}
	};

	/**
	 * Registered with the cloud library download task in onResume. Only a COMPLETED result reloads
	 * the shelf; progress reports are ignored.
	 */
	private DownloadFromCloudLibraryTask.ResultListener downloadContentTaskListener = new DownloadFromCloudLibraryTask.ResultListener() {
		@Override
		public void onResult(DownloadFromCloudLibraryTask task, String id, Type type, int done, long downloaded, long total, String msg) {
			try {
				switch (type) {
				case COMPLETED:
					updateBookshelf(true);
					break;
				}
			}
			catch (Throwable t) {
				Logput.e("DownloadFromCloudLibraryTask.onResult", t);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			Logput.v("----< MainActivity:onCreate >----");
			mActivity = this;
			// Allows all thread-policy operations, so StrictMode does not flag the synchronous
			// Bookend calls, such as GetLabels, made on the main thread during rebuilds.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			// The start layout is only a splash; the first bookshelf rebuild replaces it with the
			// grid or list layout.
			setContentView(R.layout.start);
			
			// 雑誌SDK初期化
			MCMagazineViewerUtil.initialize(this);

			// 本棚表示の棚読みを取得
			SharedPreferences Settings;
			// Same preference file and key that ChangeShelfButtonClickListener writes; the default
			// 0 selects the grid.
			Settings = getSharedPreferences("Settings", MODE_PRIVATE);
			// 棚読み表示UI ShelfMode= 0 --- GridView 1--- ListView
			shelf_mode = Settings.getInt("ShelfMode", 0);
			// When this custom setting is on, the email in the launch intent is stored as the
			// authorized address before initialization.
			if (CustomAppUtil.getNovatiumGetEmailFromMDM(this))
				getEmailFromNovatiumMDMIntent();
		}
		catch (Throwable t) {
			Logput.e("onCreate", t);
		}
	}
	
	@Override
	public void onRestart() {
		try {
			super.onRestart();
			Logput.v("----< MainActivity:onRestart >----");
		}
		catch (Throwable t) {
			Logput.e("onRestart", t);
		}
	}
	
	@Override
	public void onStart() {
		try {
			super.onStart();
			Logput.v("----< MainActivity:onStart >----");

			// カスタム設定:ブックシェルフ起動時の背景色の変更
			try {
				// After a rebuild has replaced the start layout, findViewById for the start id can
				// return null, which is why the result is checked.
				int color = CustomAppUtil.getSplashBackgroundColor(this);
				RelativeLayout start_layout =(RelativeLayout)findViewById(R.id.start);
				if ( start_layout != null){
					start_layout.setBackgroundColor(color);
				}
			}
			catch (NullPointerException e) {
				// ignore this exception
				Logput.i("ignored exception", e);
			}

			// Runs before onResume. When the app is already initialized, the stored viewing id is
			// cleared here, so resumeViewContent finds nothing. Only a fresh start with initOK
			// false can reopen a book from a persisted id.
			if (BookendAppSetting.getInstance().initOK) {
				// 読書中のコンテンツの読書中断処理を行う
				BookendAppPref.getInstance(this).removeViewingContentDownloadId();
				new StopViewContentTask(this, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

		}
		catch (Throwable t) {
			Logput.e("onStart", t);
		}
	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
			Logput.v("----< MainActivity:onResume >----");

			// initOK is process-wide and set only after InitAppTask and the update check both
			// succeed. Until then, every resume retries initialization.
			if (BookendAppSetting.getInstance().initOK) {
				activityInit();
			}
			else {
				initApp(new Runnable() {
					@Override
					public void run() {
						try {
							BookendAppSetting.getInstance().initOK = true;
							activityInit();
						}
						catch (BookendException e) {
							Logput.e("activityInit", e);
							showErrorDialog(e.getMessage());
						}
						catch (Throwable t) {
							Logput.e("activityInit", t);
						}
					}
				});
			}

			// Re-registers the listener on each resume so download completions reach this
			// instance.
			updateDownloadFromCloudLibraryResultListener(downloadContentTaskListener);
		}
		catch (Exception e) {
			Logput.e("onResume", e);
			showErrorDialog(e.getMessage());
		}
		catch (Throwable t) {
			Logput.e("onResume", t);
		}
	}
	
	/**
	 * Chain: InitAppTask, then checkUpdate, then runAtOk, which sets initOK and calls
	 * activityInit. An ERROR with return code 7 still continues to the update check; any other
	 * error shows a dialog that finishes the app.
	 */
	private void initApp(final Runnable runAtOk) {
		if (executingInitAppTask)
			return;
		executingInitAppTask = true;
		new InitAppTask(this, new InitAppTask.ResultListener() {
			@Override
			public void onResult(InitAppTask task, Type type, String errorMsg) {
				try {
					executingInitAppTask = false;
					switch(type) {
					case OK:
						checkUpdate(runAtOk);
						break;
					case ERROR:
						if (task.getReturnCode() == 7) {checkUpdate(runAtOk);
							break;
						}
						showErrorDialogWithFinishApp(errorMsg);
						break;
					}
				}
				catch (BookendException e) {
					Logput.e("InitAppTask.onResult()", e);
					showErrorDialog(e.getMessage());
				}
				catch (Throwable t) {
					Logput.e("InitAppTask.onResult()", t);
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The SDK calls back with a status. Status 1 or 4 continues via runAtOk, 5 finishes this
	 * activity, and 6 shows a fatal error dialog. Any other status does nothing, so initOK stays
	 * false and the next onResume starts initialization again.
	 */
	private void checkUpdate(final Runnable runAtOk) throws BookendException {
		CheckUpdateParam checkParam = new CheckUpdateParam();
		checkParam.callback_info = new CallbackInfo();
		checkParam.callback_info.callback = new net.calmera.bookend.sdk.api.data.Callback() {
			@Override
			public void onProcess(int status, int subStatus, String message, Object obj, Object functionID) {
				try {
					switch (status) {
					case 1:
					case 4:
						runAtOk.run();
						return;
					case 5:
						finish();
						return;
					case 6:
						showErrorDialogWithFinishApp(message);
						return;
					}
				}
				catch (Throwable t) {
					Logput.e("Callback.onProcess", t);
					return;
				}
			}
		};
		checkParam.activity = this;
		Bookend.CheckUpdate(checkParam);
	}
	
	/**
	 * Both custom settings must be enabled. An SDK error with return code 101 is dropped silently;
	 * other SDK errors are logged, and neither stops the caller.
	 */
	private void showReadingLogDialog() {
		if (!CustomAppUtil.hasReadingLogFunc(this))
			return;

		if (!CustomAppUtil.getReadingLogShowNotify(this))
			return;

		ShowReadingLogDialogParam param = new ShowReadingLogDialogParam();
		param.title = CustomAppUtil.getReadingLogConfirmDialogTitle(this);
		param.message = CustomAppUtil.getReadingLogConfirmDialogMessage(this);
		param.yes_button = CustomAppUtil.getReadingLogConfirmDialogButtonYes(this);
		param.no_button = CustomAppUtil.getReadingLogConfirmDialogButtonNo(this);
		param.activity = this;
		try {
			Bookend.ShowReadingLogDialog(param);
		}
		catch (BookendException e) {
			if (e.getReturnCode() == 101)
				return;
			Logput.e("ignore errro", e);
		}
	}
	
	// インテントで渡されたメールアドレスを認証済みとして保存する
	private void getEmailFromNovatiumMDMIntent() {
		Intent recieve = getIntent();
		Logput.i("intent = " + recieve);
		if(recieve == null){
			return;
		}
		// A missing "emailid" extra returns early and leaves any stored authorized email
		// unchanged.
		String email = recieve.getStringExtra("emailid");
		Logput.i("email = " + email);
		if( email == null)return;

		BookendAppPref.getInstance(this).setAuthorizedEmail(email);
		if (email != null)
			setResult(RESULT_OK);
	}

	/**
	 * Order matters. The shelf refresh is queued first, then the launch intent is processed.
	 * Result type 4 opens content directly and sets donotResumeViewing, so a stored book is not
	 * reopened on top of it. Errors not handled in the catch below propagate to onResume or the
	 * init runnable.
	 */
	private void activityInit() throws BookendException {
		updateBookshelf(false);
		showReadingLogDialog();

		boolean donotResumeViewing = false;
		try {
			ProcessStartupParam psParam = new ProcessStartupParam();
			psParam.version = 1;
			psParam.intent = getIntent();
			psParam.activity = this;
			ApiCallbackInfo api_callback_info = new ApiCallbackInfo();
			api_callback_info.callback = new ApiCallback() {
				@Override
			public void onResult(int status, String errorMsg, Object obj, Object functionID) {
				switch (status) {
				case 0:
				case 5:
					break;
				case BookendProcessStartupParamImpl.DOWNLOAD_FROM_CLOUD_LIBRARY_COMPLETED:
					updateBookshelf(true);
					break;
				default:
					Logput.e(errorMsg);
					showErrorDialog(errorMsg);
					break;
				}
			}
			};
			psParam.api_callback_info = api_callback_info;
			
			ProcessStartupResult result = Bookend.ProcessStartupParam(psParam);
			// Type 1 starts a download, 3 registers custom auth, and 4 views content. Other types
			// only fall through to the suggestion check below.
			switch (result.type) {
			case 1:
				DownloadContent.start(this, (DownloadContentInfo)result.data);
				break;
			case 3:
				processCustomAuth(result);
				break;
			case 4:
				donotResumeViewing = true;
				viewContent(this, (ContentInfo)result.data);
				break;
			}
			
			// クラウドライブラリ出現通知を行う
			if (CustomAppUtil.getSuggestRegisteringCloudLibrary(this)) {
				BookendAppPref pref = BookendAppPref.getInstance(this);
				if (result.type == 0 && !pref.getDidSuggestRegisteringCloudLibrary()){
					pref.setDidSuggestRegisteringCloudLibrary(true);
					// クラウドライブラリ未登録チェック
					if (!Util.isCloudLibraryRegistered()) {
						PromoteRegistCloudLibraryDialog dialog = new PromoteRegistCloudLibraryDialog(this);
						dialog.show();
					}
				}
			}
		}
		catch (BookendException e) {
			// Return codes 402, 404 and 405 get an info dialog whose OK opens the cloud library,
			// and the method continues. Any other code is rethrown, which skips the app message,
			// resume and STG steps.
			switch(e.getReturnCode()) {
			case 402:
			case 404:
			case 405:
				AlertDialog dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(getString(R.string.be_open_cloud_lib_content_title))
					.setMessage(e.getMessage())
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openCloudLibrary();
						}
					})
					.show();
				break;
			default:
				throw e;
			}
		}
		
		ShowAppMessage();
		
		if (!donotResumeViewing) {
			resumeViewContent();
		}

		// STG MODEの表示
		GetSettingParam settingParam = new GetSettingParam(2);
		// Shows a short "STG MODE" toast when setting 2 reads back as the integer 2.
		if(Bookend.GetSetting(settingParam).getValueByInt().intValue() == 2) {
			Toast.makeText(this, "STG MODE", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void processCustomAuth(ProcessStartupResult result) {
		// The cast relies on activityInit calling this only for result type 3. On OK the cloud
		// library opens; on ERROR the task message is shown.
		final CustomAuthInfo info = (CustomAuthInfo)result.data;
		new RegistCustomAuthTask(this, info, new RegistCustomAuthTask.ResultListener() {
			@Override
			public void onResult(RegistCustomAuthTask task, Type type, String msg) {
				try {
					switch (type) {
					case OK:
						openCloudLibrary();
						break;
					case ERROR:
						showErrorDialog(msg);
						break;
					}
				}
				catch (Throwable t) {
					Logput.e("RegistCustomAuthTask.onResult", t);
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void resumeViewContent() {
		// The id is removed before the content is fetched, so a book that fails to open is not
		// retried on every later resume. An SDK error for an unknown id is only logged.
		String downloadId = BookendAppPref.getInstance(this).getViewingContentDownloadId();
		if (StringUtil.isEmpty(downloadId))
			return;
		
		BookendAppPref.getInstance(this).removeViewingContentDownloadId();

		GetContentParam param = new GetContentParam();
		param.type = 1;
		param.download_id = downloadId;

		try {
			viewContent(this, Bookend.GetContent(param));
		}
		catch (BookendException e) {
			// ignore API errors because no book found which has given download_id
			Logput.w("ignored exception", e);
		}
	}
	
	private void ShowAppMessage() {
		// Fire-and-forget: the listener ignores the result, and 0 is passed as the task parameter.
		new GetAppMessageTask(this, new GetAppMessageTask.ResultListener() {
			@Override
			public void onResult(GetAppMessageTask task, Type type, String errorMsg) {
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}

	@Override
	protected void onPause() {
		try {
			Logput.v("----< MainActivity:onPause >----");

			// The SDK is paused before super.onPause, inside the same try, so a failure there is
			// logged and super.onPause is skipped.
			Bookend.PauseApp();

			super.onPause();
		}
		catch (Throwable t) {
			Logput.e("onPause", t);
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			Logput.v("----< MainActivity:onDestroy >----");

			// Setting the dirty flag lets the next instance rebuild its fresh views even though
			// its activityInit calls updateBookshelf(false).
			BookendAppSetting.getInstance().isBookShelfDurty = true;

			super.onDestroy();
		}
		catch (Throwable t) {
			Logput.e("onPause", t);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		try {
			Logput.v("----< MainActivity:onNewIntent >----");

			// setting new intent for other tasks
			setIntent(intent);
		}
		catch (Throwable t) {
			Logput.e("onNewIntent", t);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			Logput.v("----< MainActivity:onActivityResult >----");

			super.onActivityResult(requestCode, resultCode, data);
			Logput.v("requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);

			// Returning from any started activity ends viewing: the stored id is cleared and the
			// SDK is told to stop.
			BookendAppPref.getInstance(this).removeViewingContentDownloadId();
			new StopViewContentTask(this, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch (Throwable t) {
			Logput.e("onActivityResult", t);
		}
	}
	
	/**
	 * Saves the scroll state from whichever view matches shelf_mode. Example: in grid mode, if
	 * item 12 is first visible with its top at -40px, position becomes 12 and itemPosition -40.
	 * The rebuild then selects 12 and scrolls by 40, putting it back at -40.
	 */
	public void updateBookshelf(boolean reload) {
		if (shelf_mode == 0) {
			if (mThumbnailView != null && mThumbnailView.getChildCount() > 0) {
				position     = mThumbnailView.getFirstVisiblePosition();
				itemPosition = mThumbnailView.getChildAt(0).getTop();
			}
		}else {
			if (mMainList != null && mMainList.getChildCount() > 0) {
				position     = mMainList.getFirstVisiblePosition();
				itemPosition = mMainList.getChildAt(0).getTop();
			}
		}

		// With reload false, the posted message rebuilds only if something else already set the
		// flag; otherwise it just records scroll state.
		if (reload) 
			BookendAppSetting.getInstance().isBookShelfDurty = true;
		mHandler.sendMessage(mHandler.obtainMessage(HandlerMessage.UPDATE_BOOKSHELF));
	}
	
	//　本棚の生成と出力
	private void _updateBookshelf() throws BookendException {
		
		// setContentView replaces the whole hierarchy, so every view reference, including the
		// drawer, layout and buttons below, must be looked up again after it.
		if (shelf_mode == 0)
		{
			setContentView(R.layout.main_grid);
			mLayout = (LinearLayout)findViewById(R.id.main_bookshelf);
			mDrawerLayout = (DrawerLayout)findViewById(R.id.main_drawer_layout);
			mThumbnailView = (BookshelfView)mLayout.findViewById(R.id.main_thumbnail);
		}
		else
		{
			setContentView(R.layout.main);
			mLayout = (LinearLayout)findViewById(R.id.main_bookshelf);
			mDrawerLayout = (DrawerLayout)findViewById(R.id.main_drawer_layout);
			mMainList = (ListView)mLayout.findViewById(R.id.main_list);
		}
		mMenuButton = (ImageButton)findViewById(R.id.menu_button);
		mChangeShelfButton = (ImageButton)findViewById(R.id.change_shelf_button);
		if (shelf_mode == 0){
			// The button shows the icon for the mode it switches to: the list icon while in grid
			// mode, and the grid icon while in list mode.
			mChangeShelfButton.setBackground(getResources().getDrawable(R.drawable.list_button));
		} else {
			mChangeShelfButton.setBackground(getResources().getDrawable(R.drawable.thumbnail_button));
		}
		mMenuBarSubActivity.init(this, ActivityName.MAIN);
		
		// The stored preference sort value is converted to the SDK's sort type. The task loads
		// contents for the currently selected label and returns them on its listener.
		int sort_type = BookendAppPref.getInstance(this).getSortType();
		sort_type = Util.getSDKSortTypeFromPrefSortType(sort_type);
		String lable_id = BookendAppSetting.getInstance().labelID;
		new GetContentsTask(this, new GetContentsTask.ResultListener() {
			@Override
			public void onResult(GetContentsTask task, Type type, String msg) {
				try {
					switch (type) {
					case OK:
						List<ContentInfo> contents = task.getContentsList();
						_showContentsList(contents);
						break;
					case ERROR:
						showErrorDialog(msg);
						break;
					}
				}
				catch (Throwable t) {
					Logput.e("GetContentsTask.onResult()", t);
					showErrorDialog(t.getMessage());
				}
			}
		}, sort_type, 1, lable_id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	// 本棚一覧の表示を行う
	private void _showContentsList(List<ContentInfo> list) throws BookendException {

		// One listener handles both click and long click over the same list. Adapter positions
		// index straight into the list, so the adapter must be built from it in the same order.
		ListViewClickListener _listener = new ListViewClickListener(this, list);
		//GridView,ListViewモードの選択
		if (shelf_mode == 0)
		{
			mThumbnailView.setOnItemClickListener(_listener);
			mThumbnailView.setOnItemLongClickListener(_listener);

			MainThumbnailAdapter adapter = new MainThumbnailAdapter(this, MainThumbnailAdapter.createData(this, list));
			mThumbnailView.setFocusable(false);
			mThumbnailView.setAdapter(adapter);
			mThumbnailView.setScrollingCacheEnabled(false);
			mThumbnailView.setTextFilterEnabled(true);
		}
		else
		{
			mMainList.setOnItemClickListener(_listener);
			mMainList.setOnItemLongClickListener(_listener);

			MainListAdapter adapter = new MainListAdapter(this, MainListAdapter.createData(this, list));
			mMainList.setFocusable(false);
			mMainList.setAdapter(adapter);
			mMainList.setScrollingCacheEnabled(false);
			mMainList.setTextFilterEnabled(true);
		}

		((ImageView)findViewById(R.id.main_drawer_icon)).setOnClickListener(new OpenLabelMenuClickListener());
		((TextView)findViewById(R.id.main_title_text)).setOnClickListener(new OpenLabelMenuClickListener());

		mMenuButton.setOnClickListener(new OpenMenuDialogClickListener());
		mChangeShelfButton.setOnClickListener(new ChangeShelfButtonClickListener());
		
		// Restores the state saved by updateBookshelf. List mode reapplies only the item position,
		// not the pixel offset.
		if (shelf_mode == 0) {
			mThumbnailView.setSelection(position);
			mThumbnailView.smoothScrollBy( -itemPosition, 0 );
		}else {
			mMainList.setSelection(position);
		}
	
		_updateLabel();
	}
	
	/**
	 * Labels are fetched with sort_type 2. The title shows the name of the label whose id matches
	 * the current labelID, ignoring case; if none matches, the title is left unchanged.
	 */
	private void _updateLabel() throws BookendException {
		GetLabelsParam param = new GetLabelsParam();
		param.sort_type = 2;
		final List<LabelInfo> labels = Bookend.GetLabels(param);
		String lable_id = BookendAppSetting.getInstance().labelID;
		ArrayList<String> sArry = new ArrayList<String>();
		for (LabelInfo label : labels) {
			sArry.add(label.name);
			if (label.id.compareToIgnoreCase(lable_id) == 0) {
				((TextView)findViewById(R.id.main_title_text)).setText(label.name);
			}
		}
		// Names are added in the same order as labels, so a row position in the drawer indexes the
		// matching LabelInfo in the click handler.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,sArry.toArray(new String[0]));
		ListView lsLabels = (ListView)findViewById(R.id.main_label_list);
		lsLabels.setAdapter(adapter);
		lsLabels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Stores the chosen label process-wide, closes the drawer and forces a reload,
					// so the next GetContentsTask filters by the new label.
					LabelInfo label = labels.get(position);				
					BookendAppSetting.getInstance().labelID = label.id;
					mDrawerLayout.closeDrawers();
					updateBookshelf(true);
				}
				catch(Throwable t) {
					Logput.e("ListView.onItemClick", t);
				}
			}
		});
	}
	//　Menuダイアログ起動クラス
	class OpenMenuDialogClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			try {
				// The dialog calls updated() after a setting change; the shelf is then reloaded
				// because sort or display may differ.
				SettingDialog.show(mActivity, SettingDialog.Type.BookShelf, new SettingDialog.ResultHandler() {
					@Override
					public void updated() {
						updateBookshelf(true);
					}
				});
			}
			catch (Throwable t) {
				Logput.e("OpenMenuDialogClickListener.onClick", t);
			}
		}
	}
	
	class OpenLabelMenuClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			try {
				// Opens the label drawer from the left edge; both the drawer icon and the title
				// text use this listener.
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
			catch (Throwable t) {
				Logput.e("OpenLabelMenuClickListener.onClick", t);
			}
		}
	}
	
	class ListViewClickListener implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {
		private MainActivity mActivity = null;
		private List<ContentInfo> mContents = null;

		ListViewClickListener(MainActivity activity, List<ContentInfo> contents) {
			mActivity = activity;
			mContents = contents;
		}
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			try {
				// Positions at or beyond the list size are ignored, so no index error occurs.
				if (position >= mContents.size()) {
					return;
				}
				final ContentInfo contents = mContents.get(position);
				viewContent(mActivity, contents);
			}
			catch (Throwable t) {
				Logput.e("ListViewClickListener.onItemClick", t);
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
			try {
				if (position >= mContents.size()) {
					return false;
				}
				final ContentInfo contents = mContents.get(position);
				ContentDetailDialog.show(mActivity, contents);
			}
			catch (BookendException e) {
				Logput.e("ListViewClickListener.onItemLongClick", e);
				showErrorDialog(e.getErrorMessage());
			}
			catch (Throwable t) {
				Logput.e("ListViewClickListener.onItemLongClick", t);
			}
			// Returns true even when showing the detail dialog failed, so the long press is
			// consumed.
			return true;
		}
	}
	
	class ChangeShelfButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			try {
				// Rebuilds directly instead of through the handler, so it runs whatever the dirty
				// flag is and reuses the last saved scroll position. If the rebuild throws, the
				// flipped mode stays in memory but is not written to preferences.
				if (shelf_mode == 0)
					shelf_mode = 1 ;
				else
					shelf_mode = 0 ;
				_updateBookshelf();
				SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("ShelfMode", shelf_mode);
				editor.commit();
			}
			catch (Throwable t) {
				Logput.e("ChangeShelfButtonClickListener.onClick", t);
			}
		}
	}
}
