/*
 * Plays an MP3 file by decoding it frame by frame with the JLayer Decoder and writing 16-bit
 * stereo PCM into a streaming AudioTrack on its own thread. start launches a ManagerAudio thread,
 * which waits for any earlier PlayAudio thread to end and then starts a new one that runs play.
 * The shared isWrite flag gates the decode loop: pause, stop and seek clear it so the running
 * thread exits at its next frame. seekTo carries the resume point, and play turns it into a byte
 * offset. Position is estimated from the bytes consumed against the file size and the duration
 * from metadata, and speed is expressed as an AudioTrack sample rate scaled from 44100.
 */
package com.fenbezo.audioviewer.coreplayer;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import net.calmera.bookendlib.Logput;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TrackAudioPlayer{

	/**
	 * Set to true once play starts writing; clearing it from any thread makes the decode loop stop
	 * at its next iteration.
	 */
	private boolean isWrite;
	Thread play_t;
	private final int STANDARD_SAMPLE_RATE = 44100;
	/**
	 * 88200, twice the standard rate; play caps ratePlayBack at this value.
	 */
	private final int MAX_SAMPLE_RATE = STANDARD_SAMPLE_RATE * 2;
	/**
	 * The first and largest multiple of the minimum buffer size that play tries.
	 */
	private final int BUFFER_SIZE_RATE = 15;
	private int totalMillis = 0;
	private int total_bytes = 0;
	/**
	 * Holds milliseconds when set by pause or seek; play overwrites it in place with the matching
	 * byte offset.
	 */
	private int seekTo = 0;
	private AudioTrack track;
	private String path;
	private Context context;
	/**
	 * Estimated playback position in milliseconds, updated after every frame written.
	 */
	private int currentPosition;
	ManagerAudio manager = new ManagerAudio();

	class ManagerAudio extends Thread {
		volatile boolean running = false;

		public boolean isRun() {
			return running;
		}

		@Override
		public void run() {
			running = true;
			isWrite = false;
			// Polls every 300 ms until the previous play thread has exited, so the new PlayAudio
			// thread does not start while the old one is still writing.
			while (null!=play_t && play_t.isAlive()) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			play_t = new PlayAudio(path);
			play_t.setPriority(Thread.MAX_PRIORITY);
			play_t.start();
			// Cleared so that the next start call can create a new manager.
			running = false;
		}
		
	}
	
	public TrackAudioPlayer(Context context) {
		this.context = context;
		// 44100 means normal speed.
		ratePlayBack = STANDARD_SAMPLE_RATE;
	}

	class PlayAudio extends Thread {

		String path;

		public PlayAudio(String p) {
			path = p;
		}

		@Override
		public void run() {
			play(path);
			
		}
	}

	private void play(String path){
		Logput.v("path: "+path);
		// Minimum buffer for 44100 Hz stereo 16-bit output.
		int m_out_buf_size = AudioTrack.getMinBufferSize(STANDARD_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
								AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = null;
		int multiplier = BUFFER_SIZE_RATE;
		// Tries buffers of 15x, then 14x and so on down to 1x the minimum, keeping the first track
		// that initializes.
		while (multiplier > 0) {
			Logput.v("new AudioTrack buffer size: "+ m_out_buf_size+" * "+multiplier);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, STANDARD_SAMPLE_RATE,
									AudioFormat.CHANNEL_OUT_STEREO,
									AudioFormat.ENCODING_PCM_16BIT, m_out_buf_size*multiplier,
								AudioTrack.MODE_STREAM);
			if (track.getState() != AudioTrack.STATE_UNINITIALIZED) {
				break;
			}
			multiplier--;
		}
		this.track = track;
		
		// E.g. a ratio of 2.5 gives 110250, which is capped here to 88200.
		if (ratePlayBack > MAX_SAMPLE_RATE) {
			ratePlayBack = MAX_SAMPLE_RATE;
		}
		track.setPlaybackRate(ratePlayBack);
		Decoder deco = new Decoder();
		track.play();
		isWrite = true;
		double percent = 0;
		
		FileInputStream file_stream = null;
		Bitstream bitstream = null;
		try {
			file_stream = new FileInputStream(new File(path));
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			setDataSource(retriever,context, path);
			totalMillis = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			total_bytes = file_stream.available();
			percent = file_stream.available();
			// Converts milliseconds to bytes, treating the bytes as spread evenly over time: a
			// seek to 30000 ms in a 120000 ms file of 4,000,000 bytes skips 1,000,000 bytes.
			percent *= seekTo / (double) totalMillis;
			seekTo = (int) percent;
			file_stream.skip(seekTo);
			bitstream = new Bitstream(file_stream);
		} catch (Exception e) {
			
			e.printStackTrace();
			// Nothing can be played: the loop below ends at once and the cleanup after it runs.
			isWrite = false;
		}

		while (true) {
			try {
				if (isWrite) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					Header frameHeader = bitstream.readFrame();
					// A null header means end of stream. seekTo is reset so that the next start
					// plays from the beginning, and the listener is told. The track is nulled so
					// the cleanup after the loop does not release it a second time.
					if (frameHeader == null) {
						isWrite = false;
						seekTo = 0;
						track.flush();
						track.stop();
						track.release();
						if (onPlayComplete != null) {
							onPlayComplete.onComplete();
						}
						track = null;
						break;
					}// end if
					SampleBuffer output = (SampleBuffer) deco.decodeFrame(frameHeader, bitstream);
					short[] pcm = output.getBuffer();
					// E.g. a 48000 Hz stream at 1.5x (ratePlayBack 66150) gives a track rate of
					// 72000.
					int freq = output.getSampleFrequency();
					// The track runs at the stream's own rate, scaled by the speed setting.
					track.setPlaybackRate((int) (ratePlayBack * (freq / (double) STANDARD_SAMPLE_RATE)));

					// mono frames are duplicated into both stereo channels
					if (output.getChannelCount() == 1) {
						// For mono, each sample is written twice, once per stereo channel.
						for (int i = 0; i < output.getBufferLength(); i++) {
							// Low byte first, then high byte: the little-endian order that
							// ENCODING_PCM_16BIT expects.
							baos.write(pcm[i] & 0xff);
							baos.write((pcm[i] >> 8) & 0xff);
							baos.write(pcm[i] & 0xff);
							baos.write((pcm[i] >> 8) & 0xff);
						}
					} else {
						// Stereo buffers are already interleaved left and right, so each sample is
						// written once.
						for (int i = 0; i < output.getBufferLength(); i++) {
							baos.write(pcm[i] & 0xff);
							baos.write((pcm[i] >> 8) & 0xff);

						}
					}
					bitstream.closeFrame();

					if (track != null) {
						track.write(baos.toByteArray(), 0, baos.toByteArray().length);
					}

					baos.close();
					// E.g. 2,000,000 of 4,000,000 bytes consumed in a 120000 ms file gives a
					// position of 60000 ms.
					long remaining = file_stream.available();
					remaining = total_bytes - remaining;
					percent = totalMillis;
					percent *= (remaining / (double) total_bytes);
					currentPosition = (int) percent;
				} else {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isWrite = false;
				break;
			}

		}// end while

		// Runs after every loop exit, including end of file, pause, stop and decode errors.
		try {
			if (track != null) {
				track.flush();
				track.stop();
				track.release();
			}
			if (bitstream != null)
				bitstream.close();
			if (file_stream != null)
				file_stream.close();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}// end method
	
	/**
	 * The path is stored before the manager thread starts, so the thread reads it. A new manager
	 * is created only when none is running.
	 */
	public void start(String p) {
		path = p;
		if (!manager.isRun()) {
			manager = new ManagerAudio();
			// Set before the thread starts so that a second start call made right away sees a
			// manager already running.
			manager.running = true;
			manager.start();
		}
	}

	/**
	 * stop sets seekTo to 0 and waits for the thread to end; seekTo is set from currentPosition
	 * afterwards, so the next start resumes from there.
	 */
	public void pause() {
		isWrite = false;
		stop();
		seekTo = currentPosition;
	}

	public void stop() {
		isWrite = false;
		seekTo = 0;
		// Stopping also resets the speed to normal.
		ratePlayBack = STANDARD_SAMPLE_RATE;
		if (null!=play_t && play_t.isAlive()) {
			try {
				// Blocks the caller until the play thread has finished its cleanup.
				play_t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts no thread: it only stores seekTo again and clears isWrite through seek, so playback
	 * resumes from seekTo at the next start call.
	 */
	public void resume() {
		seek(seekTo);
	}

	/**
	 * Ends the running decode loop at its next frame; the new position takes effect when play next
	 * runs.
	 */
	public void seek(int position) {
		try {
			seekTo = position;
			isWrite = false;
		} catch (Exception e) {
			
			e.printStackTrace();
		}

	}

	public boolean isPlaying() {
		return isWrite;
	}

	private int ratePlayBack;

	public void changePlayBackRate(float ratio) {
		// E.g. a ratio of 1.5 gives 66150, applied at once if a track exists.
		ratePlayBack = (int) (STANDARD_SAMPLE_RATE * ratio);
		if (null != track) {
			track.setPlaybackRate(ratePlayBack);
		}
	}

	/**
	 * Returns the live track's rate, or 44100 when there is no track.
	 */
	public int getPlayBackRate() {
		int standardPlaybackRate = STANDARD_SAMPLE_RATE;
		if (null != track) {
			standardPlaybackRate = track.getPlaybackRate();
		}
		return standardPlaybackRate;
	}

	public int getDuration() {
		return totalMillis;
	}

	/**
	 * Also overwrites totalMillis, which is what getDuration() returns.
	 */
	public int getDuration(String path) throws IOException {
		Logput.v("path: "+path);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		setDataSource(retriever,context,path);
		totalMillis = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));				
		return totalMillis;
	}
	
	private void setDataSource(MediaMetadataRetriever retriever,Context context,String path) throws IOException {
		FileInputStream inputStream	= new FileInputStream(path);
        try {
	           
			Logput.v("setDataSource() with path: "+path);
	        retriever.setDataSource(path);
		} catch (Exception e) {
			try {
				Logput.v("setDataSource() with FD: "+inputStream.getFD());
				retriever.setDataSource(inputStream.getFD());
			} catch (Exception e1) {
				Logput.v("setDataSource() with uri: "+Uri.parse("file://" + path));
				retriever.setDataSource(context, Uri.parse("file://" + path));
			}
		}
        inputStream.close();
	}
	
	public int getCurrentPosition() {				
		return currentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	private OnPlayComplete onPlayComplete;

	public void onComplete(OnPlayComplete onPlayComplete) {
		this.onPlayComplete = onPlayComplete;
	}

	public void setLoop(boolean isLoop) {
		
	}
	/**
	 * Invoked on the play thread when the end of the file is reached.
	 */
	public interface OnPlayComplete {
		void onComplete();
	}
}
