/*
 * Drives the audio book viewer end to end under Robolectric. setUp writes a zipped book whose
 * entries are each AES-encrypted with KEY, registers durations for the decrypted track paths and
 * binds the real MediaPlayerService; each test then opens PlayerControlActivity and works its
 * buttons, lists, links, notification and call states. PacedAudioTrack replaces AudioTrack for
 * every test, and its static last and started fields let a test see which AudioTrack sounded and
 * what it received. Loading and playback run on other threads, so tests poll with waitUntil, which
 * idles the main looper between checks. The tracks are synthetic MPEG frames from frames and
 * levels, so the level each second of track one decodes to is known beforehand.
 */
package com.fenbezo.audioviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenbezo.audioviewer.coreplayer.MediaPlayerService;
import com.fenbezo.audioviewer.coreplayer.StatefulMediaPlayer;
import com.fenbezo.audioviewer.coreplayer.TrackAudioPlayer;
import com.fenbezo.audioviewer.decryption.AES;

import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.SdkTestSupport;
import net.calmera.bookend.sdk.api.param.StartViewContentParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWebView;

/** The audio book player: a book the test makes and encrypts, opened and played through the player's own controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioViewerTest.PacedAudioTrack.class)
public class AudioViewerTest {
    /** Base16 text of the test's 16-byte licence key. */
    static final String KEY = "00112233445566778899aabbccddeeff";

    /** Plays at real speed: a write of n bytes (16-bit stereo, 44.1 kHz) takes as long as they sound. Keeps what each
     *  track is given and the rate it is set to run at; last is the track written to last, started the one played last. */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        /**
         * Tests clear it before an action so that the next write shows which AudioTrack played
         * after that action; volatile because the playback thread writes it while the test thread
         * polls it.
         */
        static volatile PacedAudioTrack last;
        /**
         * Set on play(); tests null it first and then wait for it to become non-null to know that
         * some AudioTrack began playing.
         */
        static volatile PacedAudioTrack started;
        /**
         * Every byte handed to this AudioTrack, in order; secondPlayed and the end-of-track size
         * check read it.
         */
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        volatile int rate;
        @RealObject
        AudioTrack real;

        @Implementation
        protected void play() {
            started = this;
            super.play();
        }

        @Implementation
        protected int native_set_playback_rate(int rate) {
            // The rate is only recorded, not applied; returning 0 reports success to the caller.
            this.rate = rate;
            return 0;
        }

        @Implementation
        protected int native_write_byte(byte[] data, int off, int n, int format, boolean blocking) {
            try {
                // n / 176 gives milliseconds: 16-bit stereo at 44.1 kHz is 176,400 bytes a second,
                // 176 a millisecond, so a 1536-byte write sleeps 8 ms.
                Thread.sleep(n / 176);
            } catch (InterruptedException ignored) {
            }
            pcm.write(data, off, n);
            // last is set after the bytes are recorded, so a test that sees it non-null also finds
            // those bytes in pcm.
            last = this;
            return super.native_write_byte(data, off, n, format, blocking);
        }
    }

    Application app;
    File book;
    String extractDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The extract directory is the book's name plus an underscore; page URLs are checked
        // against that "_/_decrypt/" suffix.
        book = new File(app.getFilesDir(), "1a2b3c4d");
        extractDir = app.getFilesDir() + "/1a2b3c4d_";
        makeBook(book, KEY);
        // The shadow retriever returns only what is registered for a path, so durations are
        // registered under the paths the player reads after decryption: 5000 ms and 3000 ms,
        // matching the lengths of the two tracks and giving the "00:05" end time.
        ShadowMediaMetadataRetriever.addMetadata(extractDir + "/_decrypt/audio/01.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(extractDir + "/_decrypt/audio/02.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
        // The service is created once here and its binder registered, so the activity's
        // bindService connects to this instance and a.mService refers to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(null));
    }

    /** Tests leave the player running only once its playback thread runs, so this ends it. */
    @After
    public void tearDown() {
        StatefulMediaPlayer.getInstance(app).stop();
    }

    @Test
    public void opensBookThroughStartViewContent_showsPagesAndPlaylist() throws Exception {
        // behind the licence check: the licence in the DB carries the key the book was encrypted with
        SdkTestSupport.initSdk();
        StartViewContentParam p = new StartViewContentParam();
        p.content_info = SdkTestSupport.addLicensedContent("A", 14, book, "9999-12-31 23:59:59", 3, KEY);
        // StartViewContent is given a launching activity; a bare Activity set up by Robolectric
        // serves.
        p.activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bookend.StartViewContent(p);
        // StartViewContent only starts an intent; the test builds the activity from it through
        // open, which waits until the pages are loaded.
        PlayerControlActivity a = open(shadowOf(app).getNextStartedActivity());

        assertEquals("Test Audio Book", text(a, R.id.tv_content_title));
        assertEquals(2, a.pager.getAdapter().getCount());
        ContentFragment page = (ContentFragment) ((ContentFragAdapter) a.pager.getAdapter()).getFragment(0);
        String url = shadowOf(page.wv).getLastLoadedUrl();
        assertTrue(url, url.endsWith("_/_decrypt/OEBPS/p1.xhtml"));
        // The page on disk must hold readable "Page one", which it does only if the entry was
        // decrypted with the book's key.
        assertTrue(new String(Files.readAllBytes(new File(url.substring(8)).toPath()), StandardCharsets.UTF_8).contains("Page one"));
        // Only the decrypted copy under _decrypt remains after opening.
        assertFalse("the encrypted tree is removed", new File(extractDir, "OEBPS").exists());
        // Title and singer come from the M3U line "Singer A - Track One", split at " - "; the end
        // time comes from the registered 5000 ms.
        assertEquals("Track One", text(a, R.id.tv_title_medium));
        assertEquals("Singer A", text(a, R.id.tv_singer_small));
        assertEquals("00:05", text(a, R.id.tv_end_time));

        // The menu starts PlayerListActivity; the test builds it from the started intent and idles
        // so its rows are filled.
        a.findViewById(R.id.ibtn_menu).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        PlayerListActivity list = Robolectric.buildActivity(PlayerListActivity.class, next).setup().get();
        idle();
        ListView lv = list.findViewById(R.id.listView2);
        assertEquals(2, lv.getCount());
        assertEquals("Track Two", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_row_title)).getText().toString());
        // The track now current, index 0, is the one checked in the list.
        assertEquals(0, lv.getCheckedItemPosition());

        // choosing a track in the list plays it
        shadowOf(lv).performItemClick(1);
        // Playback starts on another thread, so the test polls until the activity's flag, its
        // current index and the service's player all agree on track two.
        waitUntil(() -> a.isPlaying && a.currentAudio == 1 && a.mService.getMediaPlayer().isPlaying());
        assertEquals("Track Two", text(a, R.id.tv_title_medium));
        // The list closes itself once a track is chosen.
        assertTrue(list.isFinishing());
    }

    @Test
    public void controlsAndNotification_playPauseSeekNextPrevious() throws Exception {
        PlayerControlActivity a = open(KEY);
        MediaPlayerService service = a.mService;

        a.findViewById(R.id.ibtn_play).performClick();
        waitUntil(() -> a.isPlaying && service.getMediaPlayer().isPlaying());
        android.app.Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        // The foreground notification's RemoteViews are inflated into a view so its text can be
        // read; the title shows the file name, not the M3U title.
        View nv = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("01.mp3", ((TextView) nv.findViewById(R.id.tvTitleNotification)).getText().toString());

        // The same button toggles: this second click pauses.
        a.findViewById(R.id.ibtn_play).performClick();
        waitUntil(() -> !a.isPlaying);
        assertFalse(service.getMediaPlayer().isPlaying());

        // seek: dragging the progress bar moves the position, releasing it resumes there
        a.findViewById(R.id.ibtn_play).performClick();
        waitUntil(() -> a.isPlaying && service.getMediaPlayer().isPlaying());
        SeekBar bar = a.findViewById(R.id.sb_progress_audio);
        // A drag is played out as start tracking, set progress in ms, stop tracking; last is
        // cleared first so secondPlayed reads only sound written after the seek.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        PacedAudioTrack.last = null;
        bar.setProgress(3000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitUntil(() -> service.getMediaPlayer().isPlaying() && service.getMediaPlayer().getCurrentPosition() >= 3000);
        assertEquals("the sound after the seek is from second 3", 3, secondPlayed());

        // a phone call pauses, and its end resumes where it paused
        waitUntil(() -> service.getMediaPlayer().getCurrentPosition() >= 3200);
        TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // The ringing state pauses at once: the check runs with no wait.
        assertFalse(service.getMediaPlayer().isPlaying());
        PacedAudioTrack.last = null;
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("the sound after the call is from second 3", 3, secondPlayed());

        // Next moves to track two, which also starts playing.
        a.findViewById(R.id.ibtn_next_audio).performClick();
        waitUntil(() -> "Track Two".equals(text(a, R.id.tv_title_medium)) && service.getMediaPlayer().isPlaying());
        assertEquals(1, a.currentAudio);

        // the notification's buttons: previous, then pause and play again
        click(a.mService, R.id.btnPrevNotification);
        waitUntil(() -> "Track One".equals(text(a, R.id.tv_title_medium)) && service.getMediaPlayer().isPlaying());
        click(a.mService, R.id.btnPlayNotification);
        waitUntil(() -> !a.isPlaying);
        click(a.mService, R.id.btnPlayNotification);
        waitUntil(() -> a.isPlaying && service.getMediaPlayer().isPlaying());
        // Next from the notification lands on track two, the last one, so the wait below sees it
        // play to its end.
        click(a.mService, R.id.btnNextNotification);
        waitUntil(() -> a.currentAudio == 1 && "Track Two".equals(text(a, R.id.tv_title_medium)));

        // the last track plays to its end and the player stops there; all of it is written, at its own rate
        waitUntil(() -> !a.isPlaying);
        assertEquals(1, a.currentAudio);
        // The progress bar goes back to 0 when the last track ends.
        assertEquals(0, bar.getProgress());
        // Track two is 22.05 kHz, so its AudioTrack is set to 22050 rather than the 44100 of track
        // one.
        assertEquals(22050, PacedAudioTrack.last.rate);
        // 115 frames of 576 samples, two channels of two bytes each: 115 × 2304 = 264,960 bytes,
        // so no frame was dropped or written twice.
        assertEquals(115 * 1152 * 2, PacedAudioTrack.last.pcm.size());
    }

    @Test
    public void tocAndPageLinks_moveToPagesAndPlayTracks() throws Exception {
        PlayerControlActivity a = open(KEY);

        a.findViewById(R.id.ibtn_toc).performClick();
        // The TOC button starts OpenToc; the test builds it from the started intent.
        OpenToc toc = Robolectric.buildActivity(OpenToc.class, shadowOf(a).getNextStartedActivity()).setup().get();
        WebView tv = toc.findViewById(R.id.wv_opentoc);
        String tocUrl = shadowOf(tv).getLastLoadedUrl();
        assertTrue(tocUrl, tocUrl.endsWith("/_decrypt/OEBPS/toc.xhtml"));
        // Passing p2.xhtml to the TOC's WebViewClient acts as a tap on that link: the player's
        // pager moves to index 1 and the TOC closes.
        shadowOf(tv).getWebViewClient().shouldOverrideUrlLoading(tv, tocUrl.replace("toc.xhtml", "p2.xhtml"));
        assertEquals(1, a.pager.getCurrentItem());
        assertTrue(toc.isFinishing());

        // links in a page: back to page one, then audio://play/2 plays the second track
        ContentFragment page = (ContentFragment) ((ContentFragAdapter) a.pager.getAdapter()).getFragment(0);
        // The link's directory is /x/, not the book's, so the page is matched by its file name
        // p1.xhtml.
        shadowOf(page.wv).getWebViewClient().shouldOverrideUrlLoading(page.wv, "file:///x/p1.xhtml");
        assertEquals(0, a.pager.getCurrentItem());
        shadowOf(page.wv).getWebViewClient().shouldOverrideUrlLoading(page.wv, "audio://play/2");
        waitUntil(() -> "Track Two".equals(text(a, R.id.tv_title_medium)) && a.mService.getMediaPlayer().isPlaying());
    }

    @Test
    public void closeAndReopen_resumesTrackAndPage() throws Exception {
        PlayerControlActivity a = open(KEY);
        // Page and track are both moved to their second entries before closing, so the reopen can
        // show that each was kept.
        a.findViewById(R.id.ibtn_next_page).performClick();
        a.findViewById(R.id.ibtn_next_audio).performClick();
        waitUntil(() -> "Track Two".equals(text(a, R.id.tv_title_medium)));

        a.findViewById(R.id.ibtn_back).performClick();
        waitUntil(a::isFinishing);
        // Closing removes the whole extract directory, decrypted copies included.
        assertFalse("the decrypted files are deleted", new File(extractDir).exists());

        // Reopening with the same intent decrypts again; page and track come back, but playback
        // does not restart.
        PlayerControlActivity b = open(KEY);
        assertEquals(1, b.pager.getCurrentItem());
        assertEquals(1, b.currentAudio);
        assertEquals("Track Two", text(b, R.id.tv_title_medium));
        assertFalse(b.isPlaying);
    }

    @Test
    public void wrongKey_showsNothingAndPlaysNothing() throws Exception {
        // A key other than the book's: decryption fails, so no pages load.
        PlayerControlActivity a = open("ffeeddccbbaa99887766554433221100");
        assertEquals(0, a.pager.getAdapter().getCount());
        a.findViewById(R.id.ibtn_play).performClick();
        // idle runs the click's work so the toast exists before it is read.
        idle();
        assertEquals(app.getString(R.string.noAudio), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(a.isPlaying);
        a.findViewById(R.id.ibtn_back).performClick();
        waitUntil(a::isFinishing);
    }

    @Test
    public void krepubList_listsBooksAndOpensTheChosenOneWithItsKey() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "AudioViewer");
        dir.mkdirs();
        File k = new File(dir, "story.krepub");
        makeBook(k, KEY);
        // The companion file, named after the book plus .txt, holds the key on a line the list
        // reads; lines end in CRLF as written here.
        Files.write(new File(dir, "story.krepub.txt").toPath(), ("ContentsID: 1\r\nKey(Base16 encoded): " + KEY + "\r\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "notes.txt").toPath(), new byte[1]);

        KrepubListActivity list = Robolectric.buildActivity(KrepubListActivity.class).setup().get();
        list.findViewById(R.id.btn_select_data).performClick();
        ListView lv = list.findViewById(R.id.lv_krepub);
        // Only story.krepub is listed: neither its .txt nor notes.txt counts as a book.
        assertEquals(1, lv.getCount());
        shadowOf(lv).performItemClick(0);
        Intent i = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayerControlActivity.class.getName(), i.getComponent().getClassName());
        // contents_id is the book's path here, and key comes from the .txt file.
        assertEquals(k.getAbsolutePath(), i.getStringExtra("contents_id"));
        assertEquals(KEY, i.getStringExtra("key"));
        assertEquals(dir.getAbsolutePath() + "123", i.getStringExtra("extract_dir"));
    }

    @Test
    public void trackThatCannotBePlayed_endsAndReleasesItsAudioTrack() throws Exception {
        TrackAudioPlayer p = new TrackAudioPlayer(app);
        // a file with no duration in its metadata
        File noDuration = new File(app.getFilesDir(), "no-duration.mp3");
        // The same 115 Layer III frames as track two, but no duration is registered for this path.
        Files.write(noDuration.toPath(), frames(115, 104, 0xF3, 0x40, 0x00));
        PacedAudioTrack.started = null;
        p.start(noDuration.getPath());
        // The track is expected to end on its own: an AudioTrack is started and then released,
        // which puts its state back to uninitialized.
        waitUntil(() -> PacedAudioTrack.started != null && PacedAudioTrack.started.real.getState() == AudioTrack.STATE_UNINITIALIZED);
        assertFalse(p.isPlaying());

        // MPEG-1 Layer III frames whose data is damaged: the decoder throws on the second frame
        File damaged = new File(app.getFilesDir(), "damaged.mp3");
        // 20 frames of 417 bytes; at 1152 samples a frame and 44.1 kHz that is 23,040 samples,
        // about 522 ms, the duration registered below.
        byte[] b = frames(20, 417, 0xFB, 0x90, 0x00);
        for (int i = 0; i < b.length; i++) {
            // Every byte past each 4-byte header becomes 0x55, so the headers still sync while the
            // frame contents are garbage.
            if (i % 417 >= 4) {
                b[i] = 0x55;
            }
        }
        Files.write(damaged.toPath(), b);
        // A duration is registered so this file passes the duration check and fails in the decoder
        // instead.
        ShadowMediaMetadataRetriever.addMetadata(damaged.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "522");
        PacedAudioTrack.started = null;
        p.start(damaged.getPath());
        waitUntil(() -> PacedAudioTrack.started != null && PacedAudioTrack.started.real.getState() == AudioTrack.STATE_UNINITIALIZED);
        assertFalse(p.isPlaying());
    }

    @Test
    public void closedPlayer_callsNoLongerPauseOrResumeIt() throws Exception {
        // Built with a controller, not open, so the test can run the lifecycle down to destroy.
        ActivityController<PlayerControlActivity> c = Robolectric.buildActivity(PlayerControlActivity.class, intent(KEY)).setup();
        PlayerControlActivity a = c.get();
        waitUntil(() -> a.pager.getAdapter() != null);
        MediaPlayerService service = a.mService;
        a.findViewById(R.id.ibtn_play).performClick();
        waitUntil(() -> a.isPlaying && service.getMediaPlayer().isPlaying());
        // Pause, stop and destroy in order; playback has stopped by the time destroy returns.
        c.pause().stop().destroy();
        assertFalse(service.getMediaPlayer().isPlaying());

        // a call that ends after the player is gone plays nothing
        TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        PacedAudioTrack.started = null;
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // 1.5 s gives any late resume time to start an AudioTrack before started is checked.
        Thread.sleep(1500);
        assertNull(PacedAudioTrack.started);
        assertFalse(service.getMediaPlayer().isPlaying());
    }

    @Test
    public void playlist_closesAfterTheListIsTouched_andLeavesVolumeKeysToTheSystem() throws Exception {
        PlayerControlActivity a = open(KEY);
        a.findViewById(R.id.ibtn_menu).performClick();
        PlayerListActivity list = Robolectric.buildActivity(PlayerListActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ListView lv = list.findViewById(R.id.listView2);
        // a scroll: the finger goes down on the list and the list takes the gesture
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        // A false return leaves the volume key to the system's own handling.
        assertFalse(list.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        list.findViewById(R.id.ibtn_close_list).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void pageView_oneFingerTouchWithoutGestureDetector_goesToTheWebView() {
        // No assertion: the test passes if a down and an up dispatched to a view built without a
        // gesture detector throw nothing.
        ExtendedWebView v = new ExtendedWebView(app);
        v.invalidate();
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Records the thread each URL is loaded on. */
    @Implements(WebView.class)
    public static class ThreadWebView extends ShadowWebView {
        /**
         * Volatile because loadUrl may run on a thread other than the polling one.
         */
        static volatile Thread loadThread;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loadThread = Thread.currentThread();
            super.loadUrl(url);
        }
    }

    @Test
    @Config(shadows = ThreadWebView.class)
    public void help_loadsItsPageOnTheUiThread() {
        // The field is static and survives earlier tests, so it is cleared before the activity is
        // built.
        ThreadWebView.loadThread = null;
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class).setup().get();
        waitUntil(() -> ThreadWebView.loadThread != null);
        // The page must be loaded on the main looper's thread.
        assertEquals(Looper.getMainLooper().getThread(), ThreadWebView.loadThread);
        assertEquals(app.getString(R.string.audio_help_url), shadowOf(h.wv_help).getLastLoadedUrl());
    }

    @Test
    public void outerLink_showsTheLinkOfItsBundle() {
        Bundle b = new Bundle();
        // The link arrives inside a Bundle under MyPackage, key actionlink, and the page loads
        // exactly that URL.
        b.putString("actionlink", "http://127.0.0.1:18611/store");
        OuterLink o = Robolectric.buildActivity(OuterLink.class, new Intent(app, OuterLink.class).putExtra("MyPackage", b)).setup().get();
        assertEquals("http://127.0.0.1:18611/store", shadowOf(o.wv_outerlink).getLastLoadedUrl());
    }

    @Test
    public void aesFiles_failureReturnsNull_andOutputHoldsOnlyTheNewData() throws Exception {
        byte[] iv = new byte[16];
        File plain = new File(app.getFilesDir(), "plain.txt");
        Files.write(plain.toPath(), "short text".getBytes(StandardCharsets.UTF_8));
        File enc = new File(app.getFilesDir(), "plain.enc");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is the 32 US-ASCII bytes of KEY, giving AES-256, with the same IV later passed
        // to AES.aesDecrypt.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(iv));
        Files.write(enc.toPath(), cipher.doFinal("short text".getBytes(StandardCharsets.UTF_8)));
        File out = new File(app.getFilesDir(), "out.txt");
        Files.write(out.toPath(), new byte[100]); // a longer, earlier output

        // Decrypting returns the output path, and the 100 earlier bytes are gone: the file holds
        // only the ten plaintext bytes.
        assertEquals(out.getPath(), AES.aesDecrypt(enc.getPath(), out.getPath(), KEY, iv));
        assertArrayEquals("short text".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(out.toPath()));
        assertNull("wrong key", AES.aesDecrypt(enc.getPath(), out.getPath(), "ffeeddccbbaa99887766554433221100", iv));
        // "short" is 5 bytes, not an AES key length, so encryption is expected to fail and return
        // null.
        assertNull("key of a wrong length", AES.aesEncrypt(plain.getPath(), out.getPath(), "short", iv));
    }

    // ---- helpers ----

    /** Opens the book as StartViewContent does, with the given key. */
    PlayerControlActivity open(String key) {
        return open(intent(key));
    }

    Intent intent(String key) {
        // The extract directory is the one set up in setUp, so the registered durations match the
        // decrypted paths.
        return new Intent(app, PlayerControlActivity.class)
                .putExtra("contents_id", book.getPath())
                .putExtra("setting_file", book.getPath() + "_epa.xml")
                .putExtra("extract_dir", extractDir)
                .putExtra("key", key);
    }

    PlayerControlActivity open(Intent i) {
        PlayerControlActivity a = Robolectric.buildActivity(PlayerControlActivity.class, i).setup().get();
        // setup runs create through resume, but pages load off the main thread, so the activity is
        // handed back only once the pager has its adapter.
        waitUntil(() -> a.pager.getAdapter() != null);
        return a;
    }

    /** Clicks a button of the service's player notification. */
    void click(MediaPlayerService service, int id) {
        android.app.Notification n = shadowOf(service).getLastForegroundNotification();
        // Uses the latest foreground notification: its RemoteViews are inflated and the button
        // clicked, then idle runs what the click posted.
        n.contentView.apply(app, new FrameLayout(app)).findViewById(id).performClick();
        idle();
    }

    /** Waits for a new track's first frames and gives the second of track 1 they come from: each frame is written as
     *  1536 bytes, and the third (at byte 3072) is past the decoder's ramp-up. */
    static int secondPlayed() {
        waitUntil(() -> PacedAudioTrack.last != null && PacedAudioTrack.last.pcm.size() >= 4 * 1536);
        byte[] b = PacedAudioTrack.last.pcm.toByteArray();
        // Bytes 3072 and 3073 form one little-endian 16-bit sample; a level of 4360 × (s + 1)
        // divided by 4360 and rounded gives s + 1, so second 3 reads 17440, then 4, then 3.
        return Math.round((short) (b[3072] & 0xff | b[3073] << 8) / 4360f) - 1;
    }

    static String text(PlayerControlActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier done) {
        // A 15 s deadline; a condition still false then fails the test with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The main looper is idled before each check so UI work posted from other threads is
            // applied first.
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Writes an audio book package: pages, TOC, OPF and M3U under OEBPS/, tracks under audio/, each file encrypted with key. */
    static void makeBook(File zip, String key) throws Exception {
        // Two spine pages; toc.xhtml is in the manifest but not the spine, so the pager holds two
        // pages.
        String opf = "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<dc:title>Test Audio Book</dc:title></metadata><manifest>"
                + "<item id=\"p1\" href=\"p1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"p2\" href=\"p2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"toc\" href=\"toc.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine><itemref idref=\"p1\"/><itemref idref=\"p2\"/></spine></package>";
        // The zip itself is plain; only each entry's content is encrypted.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            put(out, "OEBPS/content.opf", opf.getBytes(StandardCharsets.UTF_8), key);
            put(out, "OEBPS/p1.xhtml", page("Page one <a href=\"p2.xhtml\">next</a> <a href=\"audio://play/2\">play 2</a>"), key);
            put(out, "OEBPS/p2.xhtml", page("Page two"), key);
            put(out, "OEBPS/toc.xhtml", page("<a href=\"p1.xhtml\">One</a> <a href=\"p2.xhtml\">Two</a>"), key);
            // Each EXTINF gives seconds and "singer - title"; track paths are relative to the book
            // root.
            put(out, "OEBPS/playlist.m3u", "#EXTM3U\n#EXTINF:5,Singer A - Track One\naudio/01.mp3\n#EXTINF:3,Singer B - Track Two\naudio/02.mp3\n"
                    .getBytes(StandardCharsets.UTF_8), key);
            put(out, "audio/01.mp3", levels(574), key);
            // 115 Layer III frames of 576 samples: 66,240 samples, 3.0 s at 22.05 kHz.
            put(out, "audio/02.mp3", frames(115, 104, 0xF3, 0x40, 0x00), key);
        }
    }

    static byte[] page(String body) {
        return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    static void put(ZipOutputStream out, String name, byte[] plain, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A new cipher per entry, keyed with the key's ASCII bytes and a zero IV, so each entry
        // decrypts on its own.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(new byte[16]));
        out.putNextEntry(new ZipEntry(name));
        out.write(c.doFinal(plain));
        out.closeEntry();
    }

    /** n MPEG audio frames of the given size holding only a header (sync, then bytes h1-h3), so silent. Track 2 is
     *  MPEG-2 Layer III, stereo 22.05 kHz 32 kbit/s: 104-byte frames of 576 samples (26 ms). */
    static byte[] frames(int n, int size, int h1, int h2, int h3) {
        // The array starts zeroed, so everything but the four header bytes of each frame stays
        // zero.
        byte[] b = new byte[size * n];
        for (int i = 0; i < b.length; i += size) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) h1;
            b[i + 2] = (byte) h2;
            b[i + 3] = (byte) h3;
        }
        return b;
    }

    /** MPEG-1 Layer I, mono 44.1 kHz 448 kbit/s: 484-byte frames of 384 samples (8.7 ms). Subband 0 holds 4-bit code
     *  8 + s in second s, which plays as a steady level of 4360 * (s + 1). */
    static byte[] levels(int n) {
        byte[] b = frames(n, 484, 0xFF, 0xE0, 0xC0);
        for (int f = 0; f < n; f++) {
            b[f * 484 + 4] = 0x30; // bit allocation: 4-bit samples in subband 0 only
            long bits = 3; // scalefactor 1.0, then 12 samples
            for (int s = 0; s < 12; s++) {
                // f * 384 / 44100 is the whole second that frame f starts in: frame 345 starts at
                // sample 132,480, second 3, so its samples carry code 11.
                bits = bits << 4 | (8 + f * 384 / 44100);
            }
            for (int k = 0; k < 7; k++) { // the 54 bits, after the header and the 16 bytes of bit allocation
                // bits holds 54 bits; shifting left by 10 moves them to the top of the long, and
                // >>> (56 - 8k) brings byte k down to the low 8 bits, most significant byte first.
                b[f * 484 + 20 + k] = (byte) (bits << 10 >>> (56 - 8 * k));
            }
        }
        return b;
    }
}
