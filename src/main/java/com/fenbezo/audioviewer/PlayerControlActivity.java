/*
 * Plays the audio tracks of an encrypted zip book while showing its pages in a swipeable pager,
 * and keeps a per-book settings XML with autoplay, audio index, page index and last position. On
 * create it binds to MediaPlayerService and runs LoadData, which unzips and decrypts the archive,
 * builds the track list from the m3u file and the page list from the opf file, restores the
 * bookmark and may start playback. Button presses go through manageAction, which lets a burst of
 * presses settle on a worker thread before selectAction drives the service on the UI thread.
 * Tracks not yet decrypted are decrypted by background tasks, and isDecrypt blocks play, next and
 * previous while they run. Leaving through back saves the settings, deletes the extracted folder
 * and finishes the activity.
 */
package com.fenbezo.audioviewer;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebSettings.TextSize;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener;

import com.fenbezo.audioviewer.coreplayer.MediaPlayerService;
import com.fenbezo.audioviewer.coreplayer.TrackAudioPlayer.OnPlayComplete;
import com.fenbezo.audioviewer.decryption.DecryptManager;
import com.fenbezo.audioviewer.decryption.FileUtil;
import com.fenbezo.audioviewer.decryption.Unzip;
import com.fenbezo.audioviewer.utils.CommonConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParser;

public class PlayerControlActivity extends FragmentActivity implements OnClickListener {

    private TextView tv_content_title, tv_title_medium, tv_singer_small;
    ImageButton ibtn_previous_page, ibtn_next_page;
    public ImageButton ibtn_play_audio;
    public SeekBar seekbar_audio;
    private SeekBar sb_speech, seekbar_volume;
    public TextView tv_start_time, tv_end_time;
    private Button ibtn_back;
    private LinearLayout lopreviouspage, lonextpage;
    private ImageButton ibtn_previous_audio, ibtn_next_audio;

    private RelativeLayout layout_audio_footer;
    private LinearLayout layout_audio_header;
    private RelativeLayout.LayoutParams params;

    /**
     * Set in onCreate and again in setVolumeAudioChange, so DeleteData and other screens can reach
     * the activity through getInstance; it holds the most recently created instance.
     */
    private static PlayerControlActivity playerControlActivity;

    /**
     * Working track length and playback position in milliseconds for the long-press seek
     * runnables; a long press loads position from the player and the runnables then move it in
     * 3000 ms steps.
     */
    private int duration;
    private int position;
    private TextView tv_speech;

    public ViewPager pager;
    private ContentFragment myFra;
    private ContentFragAdapter pageAdapter;

    /**
     * Static toggles for the volume and speed pop-up bars; opening one clears the other, and
     * hideLayout clears both.
     */
    private static Boolean isVolumeShow = false;
    private static Boolean isSpeechShow = false;

    /**
     * True while asynctskDecrypt or asynctskDecryptCheckPlay runs; traceAction then leaves
     * currentAudio unchanged for next and previous, and selectAction ignores play, next, previous
     * and play-index.
     */
    private static Boolean isDecrypt = false;
    private ProgressDialog progess;

    /**
     * Static handler that runs hideControllerThread TIME_OUT ms (10 s) after the last interaction;
     * each hideControllers call cancels the pending run and starts the countdown again.
     */
    private static Handler hidehandler = new Handler();
    private static int TIME_OUT = 10000;
    private static int SECOND = 1000;
    private static int MINUTE = 60;
    /**
     * Combined by milliSecondsToTimer as MINUTE * HOUR * SECOND = 3,600,000 ms per hour and MINUTE
     * * SECOND = 60,000 ms per minute.
     */
    private static int HOUR = 60;

    public static final int PLAY_AT_POSITION = 5;
    private Intent intent;

    static AudioManager audioManager;

    private boolean fromNotification;
    private List<String> chapters;
    public MediaPlayerService mService;
    private GestureDetector mGestureDetector;
    private PhoneStateListener phoneStateListener;
    int requestCode;
    public static Boolean flagPlay = false;
    public static Boolean isListActivity = false;
    public static Boolean playlistactivity = false;

    boolean is_playing;
    /**
     * currentAudio is the index into decryptManager.music_list that the controls act on; initAudio
     * is the index last passed to initMediaPlayer, which the previous action falls back to when it
     * restarts the loaded track.
     */
    public int currentAudio, initAudio = 0;
    /**
     * Whether playback is wanted rather than whether the player is running at this instant: it
     * keeps updateTimer going, decides whether to resume after seeks, calls and track changes, and
     * is saved as AutoPlay.
     */
    public Boolean isPlaying = false;
    /**
     * Set by LoadData when the m3u lists no tracks; the play button then only shows a toast.
     */
    public Boolean isNoAudio = false;

    private Handler initMediahandler = new Handler();
    public DecryptManager decryptManager = new DecryptManager();

    /**
     * Book paths and key, taken from the intent extras or, when reopened from the notification,
     * from CommonConstant.
     */
    private String zipFile = null;
    public String pass = null;
    private String extract_dir = null;
    private String pathDirDecrypt = null;
    private String setting_file = null;

    /**
     * Parallel lists: the entry at each index of a plain list is a file under extract_dir, and the
     * entry at the same index of its Decypt partner is the same relative path under
     * extract_dir/_decrypt.
     */
    private List<String> listPathFileAudio = new ArrayList<String>();
    private List<String> listPathFileDecyptAudio = new ArrayList<String>();

    private List<String> listPathFile = new ArrayList<>();
    public List<String> listPathFileDecypt = new ArrayList<String>();

    /**
     * Filled by readKREBUP with the decrypted m3u and opf paths; they stay null when the archive
     * has no such file.
     */
    private static String m3uFilePath = null;
    private static String opfFilePath = null;
    private Setting setting;
    /**
     * hanldeNext and hanldePrevious drive the long-press seek steps, and hanlde drives the
     * progress timer updateTimer.
     */
    private Handler hanldeNext = new Handler();
    private Handler hanlde = new Handler();
    private Handler hanldePrevious = new Handler();

    private String Bookmark;
    /**
     * Zoom level and web text size kept here for the content pages, read and written through the
     * getters and setters below.
     */
    private int zoom_value = 100;
    private TextSize zoom_textsize_value = TextSize.NORMAL;
    private PageListener pager_list = new PageListener();

    /**
     * One fast-forward step: move position 3000 ms forward, show it on the bar and time label
     * clamped to duration, then either schedule another step or apply the position.
     */
    Runnable updateLongClickNext = new Runnable() {
        public void run() {
            position += 3000;
            if (position > duration) {
                seekbar_audio.setProgress(duration);
                tv_start_time.setText(milliSecondsToTimer(duration));
            } else {
                seekbar_audio.setProgress(position);
                tv_start_time.setText(milliSecondsToTimer(position));
            }
            // While the button is still held, restart the hide timer and queue the next step 150
            // ms later; once released, stop stepping and hand the position to the player.
            if (ibtn_next_audio.isPressed()) {
                hidehandler.removeCallbacks(hideControllerThread, null);
                longClickNextAudio();
            } else {
                hanldeNext.removeCallbacks(updateLongClickNext);
                // Resume at the new position only if playback was wanted; a paused player just
                // gets its position moved, so the next play starts there. The rate is set again
                // after seeking with the same 0.5 + 0.1 × progress formula the speed bar uses.
                if(isPlaying) {
                    if (position < duration) {
                        mService.seekTo(position);
                    } else {
                        mService.seekTo(duration);
                    }
                    // Update speech
                    mService.changePlayBackRate((float) (0.5 + 0.1 * sb_speech.getProgress()));
                    play();
                }else{
                    mService.getMediaPlayer().setCurrentPosition(position);
                }
            }
        }
    };

    /**
     * One rewind step: move position 3000 ms back, show it clamped at 0, and keep stepping while
     * the previous button is held.
     */
    Runnable updateLongClickPrevious = new Runnable() {
        public void run() {
            position -= 3000;
            if (position < 0) {
                seekbar_audio.setProgress(0);
                tv_start_time.setText(milliSecondsToTimer(0));
            } else {
                seekbar_audio.setProgress(position);
                tv_start_time.setText(milliSecondsToTimer(position));
            }
            // Besides the hide timer, the progress timer is cancelled here so it cannot write the
            // live player position over the rewound value on the bar.
            if (ibtn_previous_audio.isPressed()) {
                hidehandler.removeCallbacks(hideControllerThread, null);
                hanlde.removeCallbacks(updateTimer, null);
                longClickPreviousAudio();
            } else {
                hanldePrevious.removeCallbacks(updateLongClickPrevious);
                // On release, seek to the rewound position (0 at the lowest) and resume only if
                // playback was wanted; otherwise only the paused player's position is set.
                if(isPlaying) {
                    if (position > 0) {
                        mService.seekTo(position);
                    } else {
                        mService.seekTo(0);
                    }
                    // Update speech
                    mService.changePlayBackRate((float) (0.5 + 0.1 * sb_speech.getProgress()));
                    play();
                }else{
                    mService.getMediaPlayer().setCurrentPosition(position);
                }
            }
        }
    };

    /**
     * flag is true while a settle thread is pending; loop is set by every manageAction call and
     * cleared by that thread every 100 ms, so the thread waits until 100 ms pass with no new call.
     * Both are volatile because the UI thread writes them and the worker reads them.
     */
    private Thread thread = null;
    private volatile boolean flag = false;
    private volatile boolean loop = true;

    /**
     * Action codes for manageAction, traceAction and selectAction.
     */
    public static final int PLAY_ACTION = 0;
    public static final int NEXT_ACTION = 1;
    public static final int PREVIOUS_ACTION = 2;
    public static final int PAUSE_ACTION = 3;
    public static final int STOP_ACTION = 4;
    public static final int PLAY_INDEX = 6;

    /**
     * Reads the launch flags, wires the views and listeners, binds to the player service and
     * starts LoadData, which does the slow unzip and decrypt behind a progress dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logput.v("----< PlayerControlActivity >----");
        setContentView(R.layout.player_control);

        Intent reqIntent = getIntent();
        // fromNotification must be read before initObjects, which uses it to choose between
        // CommonConstant and the intent extras.
        fromNotification = reqIntent.getBooleanExtra("NOTIFICATION", false);
        is_playing = reqIntent.getBooleanExtra("PLAYING", false);

        // Listener setup needs the views found by initObjects, so this order is required.
        initObjects();
        setVolumeAudioChange();
        listenEvent();
        updateChangeSpeech();

        // When reopened from the notification, continue with the track index saved in
        // CommonConstant.
        if (fromNotification) {
            currentAudio = CommonConstant.CURRENT_AUDIO;
        }

        // bindService connects asynchronously, so mService is only set once
        // mConnection.onServiceConnected runs; LoadData is started at the same time.
        bindToService();
        new LoadData().execute();
        playerControlActivity = this;

        Notification.createNotificationChannel(getApplicationContext());
    }

    /**
     * Resets every setting to "0", then, if the settings file exists, reads AutoPlay, Bookmark and
     * LastAudioPosition and stops at the closing Settings tag. Returns the AutoPlay value. A
     * missing file keeps all defaults; a parse or IO error is printed and keeps whatever was read
     * before it.
     */
    private String loadBookMark() {
        setting.setAudioIndex("0");
        setting.setAutoPlay("0");
        setting.setPageIndex("0");
        setting.setLastAudioPosition("0");
        // setting_file comes from the intent or CommonConstant; loading needs it to be set.
        File _file = new File(setting_file);
        if (_file.exists() == false) {
            return setting.getAutoPlay();
        } else {
            XmlPullParser _xmlParser = Xml.newPullParser();
            try {
                FileInputStream _in = new FileInputStream(setting_file);
                _xmlParser.setInput(_in, null);
                int evtType = _xmlParser.getEventType();
                boolean done = false;
                while (evtType != XmlPullParser.END_DOCUMENT && !done) {
                    String tag = null;
                    switch (evtType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            tag = _xmlParser.getName();
                            if (tag.equalsIgnoreCase("AutoPlay")) {
                                setting.setAutoPlay(_xmlParser.nextText());
                            } else if (tag.equalsIgnoreCase("Bookmark")) {
                                Bookmark = _xmlParser.nextText();
                                // write_setting stores "AudioIndex:3; PageIndex:5"; stripping the
                                // labels and spaces leaves "3;5", so items becomes {"3", "5"} for
                                // audio index then page index.
                                Bookmark = Bookmark.replaceAll("AudioIndex:", "").trim();
                                Bookmark = Bookmark.replaceAll(" ", "").trim();
                                Bookmark = Bookmark.replaceAll("PageIndex:", "").trim();
                                String[] items = Bookmark.split(";"); // 0: audio index
                                // 1: page index
                                setting.setAudioIndex(items[0]);
                                setting.setPageIndex(items[1]);
                            } else if (tag.equalsIgnoreCase("LastAudioPosition")) {
                                setting.setLastAudioPosition(_xmlParser.nextText());
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            tag = _xmlParser.getName();
                            // The closing Settings tag ends the loop without reading the rest of
                            // the document.
                            if (tag.equalsIgnoreCase("Settings")) {
                                done = true;
                            }
                            break;

                        default:
                            break;
                    }
                    evtType = _xmlParser.next();
                }
                _in.close();

            } catch (Exception exception) {
                // Errors are only printed, so a bad file leaves the defaults or partly read values
                // in place.
                exception.printStackTrace();
            }
            return setting.getAutoPlay();
        }
    }

    /**
     * Finds the views, sets up the speed bar and chooses the source of the book paths; it must run
     * before anything that touches these fields.
     */
    private void initObjects() {
        setting = new Setting();
        pager = (ViewPager) findViewById(R.id.viewpager);
        lopreviouspage = (LinearLayout) findViewById(R.id.lopreviouspage);
        lonextpage = (LinearLayout) findViewById(R.id.lonextpage);

        layout_audio_footer = (RelativeLayout) findViewById(R.id.media_content);
        ibtn_previous_page = (ImageButton) findViewById(R.id.ibtn_previous_page);
        ibtn_next_page = (ImageButton) findViewById(R.id.ibtn_next_page);
        ibtn_play_audio = (ImageButton) findViewById(R.id.ibtn_play);

        ibtn_previous_audio = (ImageButton) findViewById(R.id.ibtn_previous_audio);
        ibtn_next_audio = (ImageButton) findViewById(R.id.ibtn_next_audio);
        ibtn_back = (Button) findViewById(R.id.ibtn_back);
        layout_audio_header = (LinearLayout) findViewById(R.id.rlo_header_audio);

        seekbar_volume = (SeekBar) findViewById(R.id.sb_volume);
        seekbar_audio = (SeekBar) findViewById(R.id.sb_progress_audio);
        seekbar_audio.setOnSeekBarChangeListener(seekBarOnSeekChangeListener);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        tv_start_time = (TextView) findViewById(R.id.tv_start_time);
        tv_end_time = (TextView) findViewById(R.id.tv_end_time);

        tv_content_title = (TextView) findViewById(R.id.tv_content_title);
        tv_title_medium = (TextView) findViewById(R.id.tv_title_medium);
        tv_singer_small = (TextView) findViewById(R.id.tv_singer_small);
        sb_speech = (SeekBar) findViewById(R.id.sb_speech);
        // The speed is 0.5 + 0.1 × progress, so the range 0..15 covers 0.5x to 2.0x, and progress
        // 5 gives 0.5 + 0.5 = 1.0, matching the "1.0x" label.
        sb_speech.setMax(15);
        sb_speech.setProgress(5);
        tv_speech = (TextView) findViewById(R.id.tv_speech);
        tv_speech.setText("1.0x");

        // A notification launch carries no book extras, so the paths saved by an earlier normal
        // launch in CommonConstant are reused.
        if (fromNotification) {
            zipFile = CommonConstant.ZIP_FILE;
            pass = CommonConstant.PASS;
            extract_dir = CommonConstant.EXTRACT_DIR;
            setting_file = CommonConstant.SETTING_FILE;

            Logput.d("zipFile = " + zipFile);
            Logput.d("extract_dir = " + extract_dir);
            Logput.d("setting_file = " + setting_file);

        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                zipFile = extras.getString("contents_id");
                pass = extras.getString("key");
                extract_dir = extras.getString("extract_dir");
                setting_file = extras.getString("setting_file");

                Logput.d("zipFile = " + zipFile);
                Logput.d("extract_dir = " + extract_dir);
                Logput.d("setting_file = " + setting_file);

                // Store the paths for a later notification launch. Without extras every path stays
                // null.
                CommonConstant.ZIP_FILE = zipFile;
                CommonConstant.PASS = pass;
                CommonConstant.EXTRACT_DIR = extract_dir;
                CommonConstant.SETTING_FILE = setting_file;
            }
        }
    }

    /**
     * Sizes the volume bar to the music stream's range and keeps the stream and the bar in step.
     */
    private void setVolumeAudioChange() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        seekbar_volume.setMax(maxVolume);
        seekbar_volume.setProgress(currentVolume);
        seekbar_volume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Setting the stream volume from the bar and then reading it back keeps the bar on
                // the volume the system actually applied.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                seekbar_volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        });
        playerControlActivity = this;
    }

    /**
     * Returns the instance stored by onCreate, or null before any activity was created.
     */
    public static PlayerControlActivity getInstance() {
        return playerControlActivity;
    }

    private List<String> getFragments() {

        List<String> lstFragment = new ArrayList<String>();
        if (decryptManager != null) {
            if (decryptManager.pageFiles != null) {
                for (int i = 0; i < decryptManager.pageFiles.size(); i++) {
                    String linkPath = decryptManager.pageFiles.get(i);
                    for (int j = 0; j < listPathFileDecypt.size(); j++) {
                        String rootLink = listPathFileDecypt.get(j);
                        if (rootLink.endsWith(linkPath)) {
                            lstFragment.add("file:///" + rootLink);
                        }

                    }
                }
            }
        }
        return lstFragment;
    }

    private void listenEvent() {

        // Any touch on the footer restarts the hide countdown and consumes the touch.
        layout_audio_footer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideControllers();
                return true;
            }
        });

        // Long click
        ibtn_next_audio.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The forward seek needs the track length to clamp at the end, so both values are
                // read from the player when the press begins.
                position = mService.getMediaPlayer().getCurrentPosition();
                duration = mService.getMediaPlayer().getDuration();
                longClickNextAudio();
                return true;
            }
        });

        ibtn_previous_audio.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The rewind clamps at 0, so only the current position is needed.
                position = mService.getMediaPlayer().getCurrentPosition();
                longClickPreviousAudio();
                return true;
            }
        });

        // If there is a call
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Pause while ringing or during a call and resume on idle; isPlaying is left
                // unchanged, so idle resumes only when playback was wanted before the call.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (isPlaying) {
                        mService.pauseMediaPlayer();
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    if (isPlaying) {
                        mService.startMediaPlayer();
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (isPlaying) {
                        mService.pauseMediaPlayer();
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        // Without the phone-state permission the SecurityException is swallowed and calls no
        // longer pause playback.
        try {
            TelephonyManager mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            if (mgr != null) {
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Starts or continues fast-forward: cancels any queued step and the progress timer, pauses
     * audio that is playing, queues updateLongClickNext in 150 ms and restarts the hide countdown.
     * Held down, this moves about 3 s of audio every 150 ms.
     */
    public void longClickNextAudio() {
        hanldeNext.removeCallbacks(updateLongClickNext);
        hanlde.removeCallbacks(updateTimer, null);
        // Pausing first stops the live position from moving while the steps are counted in the
        // position field.
        if (mService != null && mService.getMediaPlayer().isPlaying()) {
            mService.pauseMediaPlayer();
        }

        // removeCallbacks above keeps at most one step queued even when called from inside the
        // runnable.
        hanldeNext.postDelayed(updateLongClickNext, 150);
        hideControllers();
    }

    /**
     * Same as longClickNextAudio but for rewinding with updateLongClickPrevious.
     */
    public void longClickPreviousAudio() {
        hanldePrevious.removeCallbacks(updateLongClickPrevious);
        hanlde.removeCallbacks(updateTimer, null);
        if (mService != null && mService.getMediaPlayer().isPlaying()) {
            mService.pauseMediaPlayer();
        }

        hanldePrevious.postDelayed(updateLongClickPrevious, 150);
        hideControllers();
    }

    /**
     * Saves autoplay, track index, page index and the player position (0 when the service has no
     * player) through write_setting.
     */
    private void writeViewerSettingsToXML() {
        write_setting(isPlaying ? 1 : 0, this.currentAudio, pager.getCurrentItem(),
                mService.getMediaPlayer() == null ? 0 : mService.getMediaPlayer().getCurrentPosition());
    }

    /**
     * Volume keys move the music stream with the system UI shown and sync the volume bar; back
     * saves settings and starts DeleteData, which finishes the activity. It returns true for every
     * key, so no key reaches default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:// increase the sound
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                // Read back the stream volume so the bar matches the real level after the step.
                seekbar_volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:// reduce sound
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                seekbar_volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;

            case KeyEvent.KEYCODE_BACK:
                // Disabling the on-screen back button keeps a second exit from starting while
                // DeleteData runs.
                ibtn_back.setClickable(false);
                writeViewerSettingsToXML();
                if (playlistactivity) {
                    finishActivity(requestCode);
                }

                // Show dialog deleting folder
                new DeleteData().execute();
        }
        // Returning true also consumes back, so only DeleteData closes the screen.
        return true;
    }

    /**
     * Routes the header, footer, page and speed controls; most branches first restart the hide
     * countdown.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ibtn_menu) {
            hideControllers();
            intent = new Intent(this, PlayerListActivity.class);
            // requestCode keeps its default value 0 here.
            startActivityForResult(intent, requestCode);

        } else if (id == R.id.ibtn_back) {
            // Same exit path as the back key: save, then delete the extracted files and finish
            // through DeleteData.
            ibtn_back.setClickable(false);
            writeViewerSettingsToXML();
            if (playlistactivity) {
            }
            // Show dialog deleting folder
            new DeleteData().execute();

        } else if (id == R.id.ibtn_speaker) {
            hideControllers();
            // Toggles the volume bar; showing it hides the speed bar and the title and singer
            // labels it shares the space with.
            if (isVolumeShow) {
                seekbar_volume.setVisibility(View.INVISIBLE);
                tv_title_medium.setVisibility(View.VISIBLE);
                tv_singer_small.setVisibility(View.VISIBLE);
                isVolumeShow = false;
            } else {
                seekbar_volume.setVisibility(View.VISIBLE);
                sb_speech.setVisibility(View.INVISIBLE);
                tv_title_medium.setVisibility(View.INVISIBLE);
                tv_singer_small.setVisibility(View.INVISIBLE);

                isVolumeShow = true;
                isSpeechShow = false;
            }

        } else if (id == R.id.ibtn_play) {
            hideControllers();
            // The pause icon is set by play(); here the play icon is restored before pausing.
            if (isNoAudio) {
                Toast.makeText(this, R.string.noAudio, Toast.LENGTH_SHORT).show();
            } else {
                if (isPlaying) {
                    ibtn_play_audio.setBackgroundResource(R.drawable.play_selector);
                    // pause
                    manageAction(PAUSE_ACTION, currentAudio);
                } else {
                    manageAction(PLAY_ACTION, currentAudio);
                }
            }

        } else if (id == R.id.ibtn_previous_audio) {
            hideControllers();
            manageAction(PREVIOUS_ACTION, currentAudio);

        } else if (id == R.id.ibtn_next_audio) {
            hideControllers();
            manageAction(NEXT_ACTION, currentAudio);

        } else if (id == R.id.ibtn_help) {
            hideControllers();
            intent = new Intent(this, HelpActivity.class);
            startActivity(intent);

        } else if (id == R.id.ibtn_toc) {
            Intent intent = new Intent(this, OpenToc.class);
            startActivity(intent);

        } else if (id == R.id.ibtn_previous_page) {
            // Steps one page back or forward in the pager.
            pager.setCurrentItem(pager.getCurrentItem() - 1);

        } else if (id == R.id.ibtn_next_page) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);

        } else if (id == R.id.tv_speech) {
            // Toggles the speed bar the same way, hiding the volume bar when it opens.
            if (isSpeechShow) {
                sb_speech.setVisibility(View.INVISIBLE);
                tv_title_medium.setVisibility(View.VISIBLE);
                tv_singer_small.setVisibility(View.VISIBLE);
                isSpeechShow = false;
            } else {
                sb_speech.setVisibility(View.VISIBLE);
                tv_title_medium.setVisibility(View.INVISIBLE);
                tv_singer_small.setVisibility(View.INVISIBLE);
                seekbar_volume.setVisibility(View.INVISIBLE);

                isVolumeShow = false;
                isSpeechShow = true;
            }
        }
    }

    /**
     * Settles bursts of presses: traceAction updates currentAudio at once for each call, but
     * selectAction runs only once, about 100 ms after the last call of the burst, with the action
     * of the call that started it. Example: three next presses in quick succession from track 2
     * move currentAudio to 5 and load only track 5.
     */
    public void manageAction(final int action, final int curAudio) {
        loop = true;
        // A false result (next at the last track) drops the call before any thread work.
        if (!(traceAction(action, curAudio))) return;
        // While a settle thread is pending, setting loop is enough to make it wait another round.
        if (!flag) {
            takeAction(action, currentAudio);
        }
    }

    /**
     * Moves currentAudio for navigation actions and returns false only for next at the last track.
     * Example: with 4 tracks and currentAudio 3, next keeps 3 and returns false. Previous at 0
     * stays at 0 and still returns true, so the first track restarts.
     */
    public boolean traceAction(final int action, final int curAudio) {
        switch (action) {
            case PLAY_ACTION:
                break;

            case NEXT_ACTION:
                // Move to the next audio unless a decrypt is running
                if (!(isDecrypt)) {
                    // Next and previous leave currentAudio unchanged while a decrypt is running.
                    if (currentAudio < decryptManager.music_list.size() - 1) {
                        currentAudio++;
                    } else {
                        currentAudio = decryptManager.music_list.size() - 1;
                        return false;
                    }
                }
                break;

            case PREVIOUS_ACTION:
                if (!(isDecrypt)) {
                    // Clamped at 0 rather than rejected, so previous on the first track still
                    // reloads it.
                    if (currentAudio > 0) {
                        currentAudio--;
                    } else {
                        currentAudio = 0;
                    }
                }
                break;

            case PAUSE_ACTION:
                break;
            case STOP_ACTION:
                break;

            case PLAY_INDEX:
                // Play-index decrements currentAudio when it is above 0 before selectAction loads
                // that track.
                if (currentAudio > 0) {
                    currentAudio--;
                }
                break;
        }
        return true;
    }

    /**
     * Starts the settle thread; flag is raised before start so calls arriving meanwhile only
     * extend the wait.
     */
    public void takeAction(final int action, final int curAudio) {
        thread = new Thread(new Runnable() {
            public void run() {

                try {
                    // Each pass clears loop and sleeps 100 ms; a manageAction call during the
                    // sleep sets loop again and forces another pass.
                    while (loop) {
                        loop = false;
                        Thread.sleep(100);
                    }
                } catch (InterruptedException ie) {
                } finally {
                    // flag is cleared before selectAction so presses during the action start a new
                    // settle thread.
                    flag = false;
                    selectAction(action, currentAudio);
                }
            }
        });
        flag = true;
        thread.start();
    }

    /**
     * Runs on the settle thread, so each branch posts its player and view work to the UI thread;
     * it reads the field currentAudio at that time, not the curAudio argument.
     */
    public void selectAction(final int action, final int curAudio) {
        switch (action) {
            case PLAY_ACTION:
                // Disable action play if file is decrypting
                if (!isDecrypt) {
                    // Seek to the bar's position and reapply the speed before starting, so play
                    // resumes where the bar shows.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The bar position is where a seek or a restored bookmark left it.
                            mService.seekTo(seekbar_audio.getProgress());

                            // Update speech
                            mService.changePlayBackRate((float) (0.5 + 0.1 * sb_speech.getProgress()));
                            play();
                            writeViewerSettingsToXML();
                        }
                    });
                }
                break;

            case NEXT_ACTION:
                // Disable action next if file is decrypting
                if (!isDecrypt) {
                    // Stop the current track
                    if (mService != null) {
                        // The progress timer is stopped with the player so it does not read the
                        // old track.
                        hanlde.removeCallbacks(updateTimer, null);
                        mService.stopMediaPlayer();
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Tracks already decrypted load at once and play only if playback was
                            // wanted; others go to asynctskDecryptCheckPlay, which keeps the same
                            // rule.
                            if (decryptManager.music_list.get(currentAudio).isDecypt()) {

                                // Start player - index
                                if (initMediaPlayer(currentAudio)) {
                                    // initMediaPlayer fails when the service is not bound, the
                                    // track has no decrypted link or its length cannot be read.
                                    if (isPlaying) {
                                        play();
                                    }
                                }

                            } else {
                                // if file undecrypt then start task decrypt
                                asynctskDecryptCheckPlay acyDec = new asynctskDecryptCheckPlay();
                                acyDec.execute();
                            }
                            writeViewerSettingsToXML();
                        }
                    });
                }
                break;

            case PREVIOUS_ACTION:
                // Disable action previous if file is decrypting
                if (!isDecrypt) {
                    // Stop the current track
                    if (mService != null) {
                        hanlde.removeCallbacks(updateTimer, null);
                        mService.stopMediaPlayer();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Past 3.5 seconds, restart the current audio instead
                            if (mService.getMediaPlayer().getCurrentPosition() > 3500) {
                                // Example: 12 s into track 4, previous first lowers currentAudio
                                // to 3 in traceAction, then this check sets it back to initAudio 4
                                // so track 4 restarts; under 3.5 s track 3 is loaded. The position
                                // is read after stopMediaPlayer.
                                currentAudio = initAudio;
                            }
                            // Load or decrypt the chosen track with the same rules as next.
                            if (decryptManager.music_list.get(currentAudio).isDecypt()) {
                                if (initMediaPlayer(currentAudio)) {
                                    if (isPlaying) {
                                        play();
                                    }
                                }
                            } else {
                                // if file undecrypt then start task decrypt
                                asynctskDecryptCheckPlay acyDec = new asynctskDecryptCheckPlay();
                                acyDec.execute();
                            }
                            writeViewerSettingsToXML();

                        }
                    });
                }
                break;

            case PAUSE_ACTION:
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Pause keeps the player's position; isPlaying is cleared and saved as
                        // AutoPlay 0.
                        mService.pauseMediaPlayer();
                        isPlaying = false;
                        writeViewerSettingsToXML();

                    }
                });

                break;

            case STOP_ACTION:
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Stop rewinds to 0 and resets the bar and time label to match.
                        hanlde.removeCallbacks(updateTimer, null);
                        mService.stopMediaPlayer();
                        isPlaying = false;
                        mService.seekTo(0);
                        seekbar_audio.setProgress(0);
                        tv_start_time.setText(milliSecondsToTimer(0));
                        writeViewerSettingsToXML();
                    }
                });

                break;

            case PLAY_INDEX:
                // Disable action next if file is decrypting
                if (!isDecrypt) {
                    // Stop the current track
                    if (mService != null) {
                        hanlde.removeCallbacks(updateTimer, null);
                        mService.stopMediaPlayer();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Play-index always starts playback once the track is ready, through
                            // asynctskDecrypt when it still needs decrypting.
                            if (decryptManager.music_list.get(currentAudio).isDecypt()) {

                                // Start player - index
                                if (initMediaPlayer(currentAudio)) {
                                    // Unlike next, this plays regardless of isPlaying.
                                    play();
                                }
                            } else {
                                // If file undecrypt then start task decrypt
                                asynctskDecrypt acy = new asynctskDecrypt();
                                acy.execute();
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Rewrites the whole settings file in the format loadBookMark reads, e.g. AutoPlay 1,
     * AudioIndex 3, PageIndex 5 and LastAudioPosition 42000. Errors are printed and the file may
     * then be left unchanged or empty.
     */
    protected void write_setting(int autoplay, int audioIndex, int pageIndex, int pos) {
        FileOutputStream fos;
        try {
            String content = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
            content += "<Settings>";
            content += "<AutoPlay>"
                    + String.valueOf(autoplay) + "</AutoPlay>";
            content += "<Bookmark>AudioIndex:"
                    + String.valueOf(audioIndex) + "; PageIndex:"
                    + String.valueOf(pageIndex) + "</Bookmark>";
            content += "<LastAudioPosition>"
                    + String.valueOf(pos) + "</LastAudioPosition>";
            content += "</Settings>";
            // FileOutputStream truncates the file, so each save replaces the previous one.
            fos = new FileOutputStream(setting_file);
            fos.write(content.getBytes());
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Play
    public void play() {
        // Shows the pause icon, starts the player, starts the 100 ms progress timer and marks
        // playback as wanted.
        ibtn_play_audio.setBackgroundResource(R.drawable.pause_selector);
        mService.startMediaPlayer();
        updateProgressbar();
        isPlaying = true;
    }

    // Hide controllers after TIME_OUT
    public void hideControllers() {
        // Removing first keeps only one hide run queued, so each interaction gives a full 10 s.
        hidehandler.removeCallbacks(hideControllerThread, null);
        hidehandler.postDelayed(hideControllerThread, TIME_OUT);
    }

    // Hide controller
    public void hideLayout() {
        // Hides header, footer and both pop-up bars, resets their toggles and drops any queued
        // hide run.
        layout_audio_footer.setVisibility(View.GONE);
        layout_audio_header.setVisibility(View.GONE);
        seekbar_volume.setVisibility(View.INVISIBLE);
        sb_speech.setVisibility(View.INVISIBLE);

        // Both pop-up toggles are reset because their bars were just hidden.
        isVolumeShow = isSpeechShow = false;
        hidehandler.removeCallbacks(hideControllerThread, null);
    }

    // Show layout
    public void showLayout() {
        // Shows header, footer and labels, hides the page arrows at the first and last page, then
        // restarts the hide countdown.
        layout_audio_footer.setVisibility(View.VISIBLE);
        layout_audio_header.setVisibility(View.VISIBLE);
        tv_title_medium.setVisibility(View.VISIBLE);
        tv_singer_small.setVisibility(View.VISIBLE);

        if (pager.getCurrentItem() == 0) {
            lopreviouspage.setVisibility(View.INVISIBLE);
        } else {
            lopreviouspage.setVisibility(View.VISIBLE);
        }
        // chapters is set by LoadData.onPostExecute, so this is reached only after loading
        // finishes.
        if (pager.getCurrentItem() == chapters.size() - 1) {
            lonextpage.setVisibility(View.INVISIBLE);
        } else {
            lonextpage.setVisibility(View.VISIBLE);
        }
        params.addRule(RelativeLayout.BELOW, layout_audio_header.getId());
        hideControllers();
    }

    /**
     * Prepares the service player for the track at position and updates the bar, time labels,
     * title, singer, notification and playback speed. Returns false without touching the views
     * when the service is unbound, the track has no decrypted link or its length cannot be read.
     */
    public boolean initMediaPlayer(final int position) {
        // initAudio is set before any check, so it names the last requested track even when
        // loading fails.
        this.initAudio = position;
        if (mService == null) {
            return false;
        }
        // getLinkDecypt comes from getAudioList and is null for a track with no matching audio
        // file.
        String decryptedFileName = decryptManager.music_list.get(position).getLinkDecypt();

        if (decryptedFileName == null) {
            return false;
        }
        // The player is initialised before the bar is sized, so the duration below comes from the
        // new file.
        mService.initializePlayer(decryptedFileName);
        if (mService != null) {

            String decrypt_file = decryptManager.music_list.get(position).getLinkDecypt();

            Logput.v("decrypt_file = " + decrypt_file + " : " + new File(decrypt_file).length());

            try {
                // The bar's maximum is the track length in milliseconds, the same unit as the
                // player position.
                seekbar_audio.setMax(mService.getDuration(decrypt_file));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            seekbar_audio.setProgress(0);

            // Example: a 3,725,000 ms track shows "1:02:05" at the end and "00:00" at the start.
            tv_end_time.setText(milliSecondsToTimer(mService.getMediaPlayer().getDuration()));
            tv_start_time.setText(milliSecondsToTimer(0));
            tv_title_medium.setText(decryptManager.music_list.get(position).getTitle());

            mService.showNotifycation();

            tv_singer_small.setText(decryptManager.music_list.get(position).getSinger());

            // Update speech
            mService.changePlayBackRate((float) (0.5 + 0.1 * sb_speech.getProgress()));
        }
        // Refresh the playlist screen when it is open so it marks the new track.
        if (isListActivity) {
            PlayerListActivity.updateListAudio();
        }
        return true;
    }

    /**
     * Called from the player's completion callback; posting through initMediahandler runs
     * initMediaController on this activity's main thread, and removing first keeps at most one
     * advance queued.
     */
    public void initMediaControllers() {
        initMediahandler.removeCallbacks(initMediaController, null);
        initMediahandler.post(initMediaController);
    }

    /**
     * Posted by hideControllers and run after the timeout.
     */
    private Runnable hideControllerThread = new Runnable() {
        public void run() {
            hideLayout();
        }
    };

    // update controllers following audio change
    private Runnable initMediaController = new Runnable() {
        // After a track ends: at the last track reset the controls and stop, otherwise advance and
        // play the next track, decrypting it first if needed.
        public void run() {
            // Example: with 5 tracks, finishing track 4 stops here; finishing track 2 moves on to
            // track 3.
            if (currentAudio >= (decryptManager.music_list.size() - 1)) {
                ibtn_play_audio.setBackgroundResource(R.drawable.play_selector);
                hanlde.removeCallbacks(updateTimer, null);
                mService.pauseMediaPlayer();
                seekbar_audio.setProgress(0);
                tv_start_time.setText(milliSecondsToTimer(0));
                isPlaying = false;
            } else {
                // not completed, get index next
                currentAudio++;

                // Check decrypt file
                if (decryptManager.music_list.get(currentAudio).isDecypt()) {

                    // Start player - index
                    if (initMediaPlayer(currentAudio)) {
                        // Autoplay of the next track happens here regardless of isPlaying, since
                        // the previous one was playing.
                        play();
                    }
                } else {
                    // If file undecrypt then start task decrypt
                    asynctskDecrypt acy = new asynctskDecrypt();
                    // asynctskDecrypt plays the track once its decrypt finishes.
                    acy.execute();
                }
            }
        }
    };

    /**
     * Converts milliseconds to a timer string
     */
    public String milliSecondsToTimer(long milliSeconds) {
        // Formats milliseconds as [h:]mm:ss with the hour shown only when non-zero. Examples:
        // 65,000 gives "01:05"; 3,725,000 gives 1 hour, 125,000 ms left, 2 minutes and 5 seconds,
        // so "1:02:05".
        String timer = "";
        String secondsString = "";
        String minutesString = "";
        String hoursString = "";

        // Hours come from whole 3,600,000 ms blocks; minutes and seconds from the remainder.
        int hours = (int) (milliSeconds / (MINUTE * HOUR * SECOND));
        int minutes = (int) (milliSeconds % (MINUTE * HOUR * SECOND)) / (MINUTE * SECOND);
        int seconds = (int) ((milliSeconds % (MINUTE * HOUR * SECOND)) % (MINUTE * SECOND) / SECOND);

        if (hours > 0) {
            hoursString = hours + ":";
        }
        if (minutes < 10) {
            minutesString = "0" + minutes;
        } else {
            minutesString = "" + minutes;
        }

        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        // A negative input shows "00" in the seconds field.
        if (milliSeconds < 0) {
            secondsString = "00";
        }
        timer = hoursString + minutesString + ":" + secondsString;

        return timer;
    }

    /**
     * Stops playback, cancels every queued runnable, stops call monitoring, unbinds and stops the
     * player service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logput.v("----< PlayerControlActivity >----");

        // mService is null when the connection never completed or was lost.
        if (mService != null) {
            mService.stopMediaPlayer();
        }

        hanlde.removeCallbacks(updateTimer, null);
        hidehandler.removeCallbacks(hideControllerThread, null);
        hanldeNext.removeCallbacks(updateLongClickNext);
        hanldePrevious.removeCallbacks(updateLongClickPrevious);
        initMediahandler.removeCallbacks(initMediaController, null);
        // LISTEN_NONE removes the phone listener registered in listenEvent.
        TelephonyManager mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // Unbinding alone leaves a started service running, so it is also stopped below.
        unbindService(mConnection);

        // stop Service
        Intent media = new Intent(getApplicationContext(), MediaPlayerService.class);
        // stopService ends the player service along with the screen.
        stopService(media);

    }

    /**
     * Prepares the book on disk: clears earlier extractions, unzips zipFile into extract_dir,
     * decrypts every non-audio file with passkey into extract_dir/_decrypt, records the m3u and
     * opf paths and removes the encrypted OEBPS copy. Runs on the LoadData background thread.
     */
    private void readKREBUP(final String zipFile, final String passkey) {
        m3uFilePath = null;
        opfFilePath = null;
        // delete folder if exist
        File dir = new File(extract_dir);

        // First removes any folder in extract_dir whose path contains the zip path without its
        // extension.
        if (dir.exists()) {
            for (File child : dir.listFiles()) {
                String folderPath = child.getPath();
                if (child.isDirectory()) {
                    // zipFile must contain a dot, since substring(0, lastIndexOf(".")) needs an
                    // index of 0 or more.
                    String zipFileName = zipFile.substring(0, zipFile.lastIndexOf("."));
                    if (folderPath.contains(zipFileName)) {
                        FileUtil.deleteDirectory(new File(folderPath));
                    }
                }
            }
        }

        // The whole extract_dir is deleted before unzipping, so each load starts from a fresh
        // copy; unzip errors are printed and the steps below run on whatever was extracted.
        Unzip unzip = new Unzip(zipFile, extract_dir);
        try {
            File file = new File(extract_dir);
            // Deleting the folder here also covers the per-folder cleanup above.
            if (file.exists()) {
                FileUtil.deleteDirectory(file);
            }
            unzip.unzip();
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Decrypted files mirror the extracted tree under extract_dir/_decrypt.
        pathDirDecrypt = extract_dir + "/_decrypt";
        listPathFile.clear();
        FileUtil.getListFileExceptAudio(extract_dir, listPathFile);
        listPathFileDecypt.clear();

        for (int i = 0; i < listPathFile.size(); i++) {
            String path = listPathFile.get(i);
            // Example: with extract_dir "/data/book", "/data/book/OEBPS/a.html" splits into "" and
            // "/OEBPS/a.html", giving "/data/book/_decrypt/OEBPS/a.html".
            String[] arr = path.split(extract_dir);
            listPathFileDecypt.add(pathDirDecrypt + arr[1]);
        }

        // An old decrypted tree is removed before writing the new one.
        File dirDecrypt = new File(pathDirDecrypt);
        if (dirDecrypt.exists()) {
            FileUtil.deleteDirectory(dirDecrypt);
        }

        for (int j = 0; j < listPathFile.size(); j++) {
            try {
                // A file that fails to decrypt is printed and skipped, but its name is still
                // checked for the m3u and opf roles.
                DecryptManager.decryptData(listPathFile.get(j), listPathFileDecypt.get(j), passkey);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When several files match, the last one in the list becomes the m3u or opf path.
            if (listPathFileDecypt.get(j).endsWith(".m3u")) {
                m3uFilePath = listPathFileDecypt.get(j);
            }
            if (listPathFileDecypt.get(j).endsWith(".opf")) {
                opfFilePath = listPathFileDecypt.get(j);
            }
        }

        // Delete "OEBPS" folder
        File dirData = new File(extract_dir + "/OEBPS");
        // The encrypted OEBPS files are no longer needed once their decrypted copies exist under
        // _decrypt.
        if (dirData.exists()) {
            FileUtil.deleteDirectory(dirData);
        }
    }

    /**
     * Fills decryptManager.music_list from the m3u, then gives each track its extracted audio path
     * and the matching path under _decrypt where the audio will be decrypted.
     */
    private void getAudioList() {
        // m3uFilePath is set by readKREBUP, so this must run after it.
        decryptManager.getM3U(m3uFilePath);
        listPathFileAudio.clear();
        listPathFileDecyptAudio.clear();
        // Audio paths map to _decrypt paths by the same split on extract_dir as readKREBUP uses.
        FileUtil.getListFileAudio(extract_dir, listPathFileAudio);

        for (int i = 0; i < listPathFileAudio.size(); i++) {
            String path = listPathFileAudio.get(i);
            String[] arr = path.split(extract_dir);
            listPathFileDecyptAudio.add(pathDirDecrypt + arr[1]);
        }

        // Each track takes the first file whose path contains its titleLink; a track with no match
        // keeps its links unset, which makes initMediaPlayer return false for it.
        for (int i = 0; i < decryptManager.music_list.size(); i++) {
            for (int j = 0; j < listPathFileAudio.size(); j++) {
                String titleLink = decryptManager.music_list.get(i).getTitleLink();
                String link = listPathFileAudio.get(j);
                if (link.contains(titleLink)) {
                    decryptManager.music_list.get(i).setLink(link);
                    break;
                }
            }
            for (int k = 0; k < listPathFileDecyptAudio.size(); k++) {
                String linkDecrypt = listPathFileDecyptAudio.get(k);
                String titleLink = decryptManager.music_list.get(i).getTitleLink();
                if (linkDecrypt.contains(titleLink)) {
                    decryptManager.music_list.get(i).setLinkDecypt(linkDecrypt);
                    break;
                }
            }
        }
    }

    /**
     * Loads the book off the UI thread, then restores the bookmark, prepares the player and builds
     * the pager.
     */
    class LoadData extends AsyncTask<String, Integer, String> {
        /**
         * The constructor runs on the creating thread, here onCreate on the UI thread, and shows
         * the non-cancelable dialog that onPostExecute dismisses; the decrypt tasks reuse this
         * dialog.
         */
        public LoadData() {
            progess = new ProgressDialog(PlayerControlActivity.this);
            progess.setTitle(getString(R.string.loading));
            progess.setCancelable(false);
            progess.show();
        }

        /**
         * The order matters: extract and decrypt, then build the audio list, then clear pageFiles before
         * parse so a second load does not append duplicate pages, then read the bookmark.
         */
        @Override
        protected String doInBackground(String... params) {
            readKREBUP(zipFile, pass);
            getAudioList();

            decryptManager.pageFiles.clear();
            decryptManager.parse(PlayerControlActivity.this, opfFilePath);
            loadBookMark();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Clamps the saved track index to the list: e.g. saved 7 with 5 tracks gives track 0.
            if (decryptManager.music_list.size() > 0) {
                // check outside index if index is greater than list files audio
                if (Integer.parseInt(setting.getAudioIndex()) > (decryptManager.music_list.size() - 1)) {
                    // The saved audio index is out of range, so start from the first track.
                    currentAudio = 0;
                } else {
                    // get index audio
                    currentAudio = Integer.parseInt(setting.getAudioIndex());
                }

                // decrypt
                boolean decrypted = decryptManager.decryptMusic(currentAudio, pass);

                // Prepare the player once the audio is decrypted
                if (decrypted) {
                    // Only prepared when decryptMusic reports success; otherwise the player is not
                    // initialised here.
                    initMediaPlayer(currentAudio);
                    // Register the completion callback that advances to the next track or stops
                    // after the last one.
                    mService.getMediaPlayer().onComplete(new OnPlayComplete() {
                        @Override
                        public void onComplete() {
                            try {
                                // Continue with the next audio, or stop after the last one
                                initMediaControllers();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
                // Set start time for audio bar from xml
                tv_start_time.setText(milliSecondsToTimer(Integer.parseInt(setting.getLastAudioPosition())));
                // The bar and label show the saved position even when the track could not be
                // prepared.
                seekbar_audio.setProgress(Integer.parseInt(setting.getLastAudioPosition()));

                // If user set autoplay, start playing right away
                if (Integer.parseInt(setting.getAutoPlay()) == 1) {
                    // Check if user had playing previous index is greater than list files audio
                    if (Integer.parseInt(setting.getAudioIndex()) > (decryptManager.music_list.size() - 1)) {
                        // If the saved index was out of range the position belongs to another
                        // track, so playback starts at 0.
                        mService.seekTo(0);
                    } else {
                        // play from where user stop last time
                        mService.seekTo(Integer.parseInt(setting.getLastAudioPosition()));
                    }
                    // Autoplay restores playing only when the saved AutoPlay value is 1.
                    play();
                }
            } else {
                // disable action next, previous, change speech and block seekbar audio
                isNoAudio = true;
                // With no tracks, the transport and speed controls are disabled.
                ibtn_previous_audio.setEnabled(false);
                ibtn_next_audio.setEnabled(false);
                seekbar_audio.setEnabled(false);
                sb_speech.setEnabled(false);
            }
            // book_title is set by the parse step in doInBackground.
            tv_content_title.setText(DecryptManager.book_title);

            // Pages are built after pageFiles was filled by parse in doInBackground.
            chapters = getFragments();

            // The gesture detector is handed to the page adapter so taps and flings on pages can
            // show or hide the controls.
            mGestureDetector = new GestureDetector(PlayerControlActivity.this, mGestureListener);
            pageAdapter = new ContentFragAdapter(getSupportFragmentManager(), chapters, mGestureDetector);
            pager.setAdapter(pageAdapter);
            pager.setOnPageChangeListener(pager_list);
            // The saved page index is applied once the adapter holds the pages.
            pager.setCurrentItem(Integer.parseInt(setting.getPageIndex()));
            // Dismisses the dialog shown in the constructor only after all setup is done.
            progess.dismiss();
        }
    }

    /**
     * Deletes extract_dir behind a non-cancelable dialog, then finishes the activity; used by both
     * exit paths.
     */
    class DeleteData extends AsyncTask<Void, Void, Void> {
        ProgressDialog progessDelete;

        public DeleteData() {
            progessDelete = new ProgressDialog(PlayerControlActivity.this);
            progessDelete.setTitle(getString(R.string.deleting));
            progessDelete.setCancelable(false);
            progessDelete.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Removes the extracted and decrypted files so they do not remain after the screen
            // closes.
            File dir = new File(extract_dir);
            if (dir.exists() && dir.isDirectory()) {
                FileUtil.deleteDirectory(dir);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progessDelete.dismiss();
            // Finishes through the static instance, the activity most recently created.
            playerControlActivity.finish();
        }
    }

    /**
     * Decrypts currentAudio in the background and then always plays it; used by track completion
     * and play-index.
     */
    class asynctskDecrypt extends AsyncTask<Void, Void, Void> {
        public asynctskDecrypt() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Raising isDecrypt blocks play, next and previous until onPostExecute clears it.
            isDecrypt = true;
            progess.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; currentAudio is read when the task runs.
            decryptManager.decryptMusic(currentAudio, pass);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Plays as soon as the track is prepared, regardless of isPlaying.
            if (initMediaPlayer(currentAudio)) {
                play();
            }
            isDecrypt = false;
            progess.dismiss();
        }
    }

    /**
     * Like asynctskDecrypt, but tells the service a decrypt is in progress and plays afterwards
     * only when playback was wanted; used by next and previous.
     */
    class asynctskDecryptCheckPlay extends AsyncTask<Void, Void, Void> {
        public asynctskDecryptCheckPlay() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isDecrypt = true;
            progess.show();
            // Paired with endDecryptAudioNotify in onPostExecute.
            mService.decryptAudioNotify();
        }

        @Override
        protected Void doInBackground(Void... params) {
            decryptManager.decryptMusic(currentAudio, pass);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The service is told the decrypt ended before the track is loaded.
            mService.endDecryptAudioNotify();
            if (initMediaPlayer(currentAudio)) {
                // Keeps the paused or playing state the user had before changing tracks.
                if (isPlaying) {
                    play();
                }
            }
            isDecrypt = false;
            progess.dismiss();
        }
    }

    /**
     * Audio bar listener: any progress change, including the setProgress calls from updateTimer
     * and the long-press runnables, moves the player's position and the time label.
     */
    SeekBar.OnSeekBarChangeListener seekBarOnSeekChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mService != null) {
                // The label shows the position reported back by the player.
                mService.getMediaPlayer().setCurrentPosition(seekBar.getProgress());
                tv_start_time.setText(milliSecondsToTimer(mService.getMediaPlayer().getCurrentPosition()));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Dragging stops the progress timer and pauses playback so the live position does not
            // fight the thumb.
            hanlde.removeCallbacks(updateTimer, null);
            if (mService != null && mService.getMediaPlayer().isPlaying()) {
                mService.pauseMediaPlayer();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            hideControllers();
            if (mService != null) {
                mService.getMediaPlayer().setCurrentPosition(seekBar.getProgress());
                tv_start_time.setText(milliSecondsToTimer(mService.getMediaPlayer().getCurrentPosition()));

                // After the drag, seek and resume only if playback was wanted, reapplying the
                // speed bar's rate.
                if (isPlaying) {
                    mService.seekTo(seekBar.getProgress());
                    // Update speech
                    mService.changePlayBackRate((float) (0.5 + 0.1 * sb_speech.getProgress()));
                    play();
                }
            }
        }
    };

    // Update time in progressbar with play audio
    public void updateProgressbar() {
        // Removing first keeps a single timer chain running.
        hanlde.removeCallbacks(updateTimer, null);
        hanlde.postDelayed(updateTimer, 100);
    }

    // Updating timer thread
    Runnable updateTimer = new Runnable() {
        // Every 100 ms copies the player position to the bar and label and queues itself again;
        // the chain ends once isPlaying is false.
        public void run() {
            if (isPlaying) {
                seekbar_audio.setProgress(mService.getMediaPlayer().getCurrentPosition());
                tv_start_time.setText(milliSecondsToTimer(mService.getMediaPlayer().getCurrentPosition()));
                updateProgressbar();
            }
        }
    };

    // Method update change speech
    private void updateChangeSpeech() {
        // Touching the speed bar restarts the hide countdown and applies 0.5 + 0.1 × progress to
        // the label and service.
        sb_speech.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideControllers();
                // speed: multiply progress by 0.1 and add 0.5
                float speech = (float) (0.5 + 0.1 * ((SeekBar) v).getProgress());
                // Example: progress 12 shows "1.7x".
                tv_speech.setText(speech + "x");

                if (mService != null) {
                    mService.changePlayBackRate(speech);
                }
                // Returning false lets the SeekBar handle the touch and move its thumb.
                return false;
            }
        });
    }

    /**
     * Resets the audio bar and start label to 0.
     */
    public void resetValueOnStop() {
        seekbar_audio.setProgress(0);
        tv_start_time.setText(milliSecondsToTimer(0));
    }

    /**
     * @function: bindToService(): application begin to request service
     */

    public void bindToService() {
        // BIND_AUTO_CREATE creates MediaPlayerService if it is not running; mConnection sets
        // mService once it is bound.
        Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Swipe
     */
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        // An upward fling (end y above start y) hides the controls when the footer is shown and
        // consumes the event; other flings go to the default handling.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            float starty = e1.getY();
            float endy = e2.getY();

            // swipe up
            if (endy < starty) {
                // hide layout
                if (layout_audio_footer.isShown()) {
                    // Play footer is shown
                    hideLayout();
                }
                // Upward flings are consumed even when the controls were already hidden.
                return true;
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        // single touch on screen hide or show footer
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap toggles the controls; showLayout also starts the hide
            // countdown.
            if (layout_audio_footer.isShown()) {
                // Play footer is shown
                hideLayout();
            } else {
                // show layout
                showLayout();
            }
            return true;
        }

        // consume double taps
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps are consumed so they do not fall through to the page view.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

    };

    /**
     * Keeps the page arrows in step with the pager and reapplies zoom to each page as it becomes
     * selected.
     */
    private class PageListener extends SimpleOnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The previous arrow is hidden on the first page and the next arrow on the last, as in
            // showLayout.
            if (pager.getCurrentItem() == 0) {
                lopreviouspage.setVisibility(View.INVISIBLE);
            } else {
                lopreviouspage.setVisibility(View.VISIBLE);
            }
            if (pager.getCurrentItem() == chapters.size() - 1) {
                lonextpage.setVisibility(View.INVISIBLE);
            } else {
                lonextpage.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The page fragment is looked up from the adapter; a page not created yet gets no zoom
         * update.
         */
        @Override
        public void onPageSelected(final int position) {
            // Hide webview to prevent flickering when changing fontsize
            myFra = (ContentFragment) pageAdapter.getFragment(position);
            // getFragment returns null for a page the adapter has not created.
            if (myFra == null) {
                return;
            }
            // The web view is hidden while setZoom changes the text size and then shown again.
            myFra.wv.setVisibility(View.GONE);

            // Set font size
            myFra.setZoom();
            // Show webview again
            myFra.wv.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Zoom state read and written by the content pages through these accessors.
     */
    public int getZoomValue() {
        return zoom_value;
    }

    public void setZoomValue(int zoom_value) {
        this.zoom_value = zoom_value;
    }

    public TextSize getZoomValueTextSize() {
        return zoom_textsize_value;
    }

    public void setZoomValueTextSize(TextSize zoom_textsize_value) {
        this.zoom_textsize_value = zoom_textsize_value;
    }

    /**
     * Connection to the Service see {@link MediaPlayerService.MediaPlayerBinder}.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Takes the service object from its binder; the activity uses mService directly from then
        // on.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            Logput.v("----< onServiceConnected >----");

            // Just cast to the actual class itself, not the interface
            MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) service;

            // Always asks the service itself to get the object.
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName className) {
            Logput.v("----< onServiceDisconnected >----");
            // After a lost connection mService is null, and the checks on mService skip player
            // work.
            mService = null;
        }
    };

}
