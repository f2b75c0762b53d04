/*
 * Shows the tracks in the player's decryptManager.music_list, marks the one being played, and
 * switches playback to a track when it is tapped. A track that is not yet decrypted is first
 * decrypted in a background task behind a progress dialog. The list view, adapter and handler are
 * static, so updateListAudio can refresh the list without a reference to this activity.
 * PlayerControlActivity.isListActivity is set while the list is open and is cleared by the close
 * button and by the back key.
 */
package com.fenbezo.audioviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

public class PlayerListActivity extends Activity{
	ImageButton ibtn_colse;
	static ListView lview;
	static ListViewAdapter lviewAdapter;
	boolean taskDecryptFinished;
	
	/**
	 * Runs on the thread that created it. handleMessage uses the static lview and lviewAdapter, so
	 * onCreate must have set them before a message arrives.
	 */
	static Handler mhanHandler = new Handler(){
		
		public void handleMessage(Message msg){

			PlayerControlActivity.getInstance().decryptManager.music_list.get(PlayerControlActivity.getInstance().currentAudio).setChecked(true);
			lview.setItemChecked(PlayerControlActivity.getInstance().currentAudio, true);

			lviewAdapter.notifyDataSetChanged();
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_list);
		// Everything below reads the player instance, so without it the list closes at once.
		if(PlayerControlActivity.getInstance() == null) {
			finish();
			return;
		}
		PlayerControlActivity.isListActivity = true;
		taskDecryptFinished  = true;
		
		lviewAdapter = new ListViewAdapter(this, R.layout.listitem_row, PlayerControlActivity.getInstance().decryptManager.music_list);

		lview = (ListView)findViewById(R.id.listView2);
		lview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lview.setAdapter(lviewAdapter);
		ibtn_colse = (ImageButton)findViewById(R.id.ibtn_close_list);
		
		lview.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return false;
			}
		});
		
		lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The new index is stored first, so both branches below and the background task
				// work on the chosen track.
				PlayerControlActivity.getInstance().currentAudio = position;
				if(PlayerControlActivity.getInstance().mService != null) {
					PlayerControlActivity.getInstance().mService.stopMediaPlayer();
				}
				
					if(PlayerControlActivity.getInstance().decryptManager.music_list.get(PlayerControlActivity.getInstance().currentAudio).isDecypt()){
						// If the player cannot be prepared, playback is skipped but the list still
						// closes.
						if(PlayerControlActivity.getInstance().initMediaPlayer(PlayerControlActivity.getInstance().currentAudio)){
							PlayerControlActivity.getInstance().play();
						}
						lviewAdapter.notifyDataSetChanged();
						finish();
					} else {
						// While the track is decrypted the close button does not respond. The back
						// key still closes the activity.
						taskDecryptFinished  = false;
						new asynctskDecrypt().execute();
					}
			};
		});
			
		updateListAudio();
		ibtn_colse.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				if(taskDecryptFinished) {
					PlayerControlActivity.isListActivity = false;
					onBackPressed();
				}
			}
		});
	}
	
	/**
	 * Clears every track's checked flag. The queued message then checks only the current track, so
	 * exactly one track ends up marked.
	 */
	static public void updateListAudio(){
		
		for (int i = 0; i < PlayerControlActivity.getInstance().decryptManager.music_list.size(); i++) {
			PlayerControlActivity.getInstance().decryptManager.music_list.get(i).setChecked(false);
		}
		mhanHandler.sendEmptyMessage(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		switch (keyCode) {
		// Clears the flag the same way the close button does before leaving. Returning true marks
		// the key as handled.
		case KeyEvent.KEYCODE_BACK:
			PlayerControlActivity.isListActivity = false;
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	class asynctskDecrypt extends AsyncTask<Void, Void, Void>{
		
		/**
		 * The dialog is shown from the constructor, so it appears as soon as the task is created
		 * on the UI thread. It cannot be cancelled and stays up until onPostExecute.
		 */
		ProgressDialog progess = new ProgressDialog(PlayerListActivity.this);
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		public asynctskDecrypt(){
			super();
			progess.setTitle(PlayerListActivity.this.getString(R.string.loading));
			progess.setCancelable(false);
			progess.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Decrypts the current track with the player's pass, off the UI thread.
			PlayerControlActivity.getInstance().decryptManager.decryptMusic(PlayerControlActivity.getInstance().currentAudio, PlayerControlActivity.getInstance().pass);	
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
		progess.dismiss();
		
		if(PlayerControlActivity.getInstance().initMediaPlayer(PlayerControlActivity.getInstance().currentAudio)){
				PlayerControlActivity.getInstance().play();
			}
			lviewAdapter.notifyDataSetChanged();	
			finish();
		}
	}
}
