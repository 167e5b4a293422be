/*
 * Plays one sound, either a raw resource id or a local file taken from a Uri's path, and reports
 * its progress. setContext must be called before play: it runs init, which asks for audio focus
 * and builds and prepares the MediaPlayer. play, pause, resume, togglePlay and stop change the
 * shared started and playing flags, and togglePlay picks its action from them. Each play starts a
 * SoundFollower thread that polls the position for the listener until stop clears its flag.
 */
package fr.velsara.climats;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SoundPlayer implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {
	
	private MediaPlayer mPlayer = null;
	private SoundPlayerListener listener = null;
	
	private Context context;
	
	/**
	 * -1 means no resource was given, so init reads the file at uri's path instead.
	 */
	private int resourceId = -1;
	private Uri uri = null;
	/**
	 * started stays true from play until stop; playing is false while paused, so togglePlay can
	 * tell a paused sound from one never started.
	 */
	public boolean started = false;
	public boolean playing = false;
	/**
	 * A stopped MediaPlayer must be prepared again before start. This flag stays true once set, so
	 * every play after the first stop prepares first.
	 */
	private boolean hasBeenStopped = false;
	private SoundFollower soundFollower;
	
	/**
	 * onProgress runs on the follower's background thread, not the thread that called play.
	 */
	public interface SoundPlayerListener {
		public void onPlayStart();
		public void onProgress(int timePassed, int totalDuration);
		public void onComplete(SoundPlayer player);
	}
	
	//************************************************************************************
	//	Constructors
	//************************************************************************************
	
	public SoundPlayer() {
	}
	
	public SoundPlayer(int id) {
		resourceId = id;
	}
	
	public SoundPlayer(Uri uri) {
		this.uri = uri;
	}
	
	//************************************************************************************
	//	Public methods
	//************************************************************************************
	
	public SoundPlayer setSoundPlayerListener(SoundPlayerListener listener) {
		this.listener = listener;
		return this;
	}
	
	/**
	 * The player is built only when none exists, so later calls just swap the context. Returns
	 * this for chaining, e.g. new SoundPlayer(id).setContext(ctx).setSoundPlayerListener(l).
	 */
	public SoundPlayer setContext(Context context) {
		this.context = context;
		if (mPlayer == null) init();
		return this;
	}
	
	private void init() {
		// AudioFocus
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// MediaPlayer.create prepares the player itself; the file branch below prepares it
		// synchronously.
		if (resourceId != -1) {
			mPlayer = MediaPlayer.create(context, resourceId);
		}
		else {
			mPlayer = new MediaPlayer();
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.i("Main", "OnErrorListener, what=" + what + ", extra=" + extra);
					return false;
				}
			});
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(new File(uri.getPath()));
				// The stream is only needed until prepare reads the descriptor, so finally closes
				// it.
				mPlayer.setDataSource(fis.getFD());
				mPlayer.prepare();
			} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
				e.printStackTrace();
				// Not playable: without a player, play() shows the error toast.
				mPlayer.release();
				mPlayer = null;
			}
			finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// MediaPlayer.create gives null when the resource can't be played.
		if (mPlayer != null) {
			mPlayer.setOnCompletionListener(this);
			mPlayer.setVolume(1f, 1f);
		}
	}
	
	public void play() {
		if (mPlayer == null) {
			Toast.makeText(context, "Erreur lors de la lecture du fichier audio.", Toast.LENGTH_SHORT).show();
		}
		else {
			// Playing again while started stops first, so after the re-prepare the sound starts
			// over from the beginning.
			if (started) {
				stop();
			}
			if (hasBeenStopped) {
				try {
					mPlayer.prepare();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mPlayer.start();
			started = true;
			playing = true;
			// Each play makes a new follower; stop only tells the latest one to end.
			soundFollower = new SoundFollower();
			if (listener != null) {
				listener.onPlayStart();
			}
			new Thread(soundFollower).start();
		}
	}
	
	public void pause() {
		mPlayer.pause();
		playing = false;
	}
	
	public void resume() {
		mPlayer.start();
		playing = true;
	}
	
	public void togglePlay() {
		if (!started) {
			play();
		}
		else if (playing){
			pause();
		}
		else {
			resume();
		}
	}
	
	/**
	 * mPlayer may be null here, since onCompletion and play both call stop.
	 */
	public void stop() {
		if (mPlayer != null)
			mPlayer.stop();
		started = false;
		playing = false;
		hasBeenStopped = true;
		if (soundFollower != null)
			soundFollower.shouldRun = false;
	}
	
	public void seek(int msTime) {
		if (mPlayer != null)
			mPlayer.seekTo(msTime);
	}
	
	public void destroy() {
		if (soundFollower != null) {
			soundFollower.shouldRun = false;
		}
		if (mPlayer != null)
			mPlayer.release();
		// init() asked for the audio focus once a context was set.
		if (context != null)
			((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
	}
	
	//************************************************************************************
	//	Getters / Setters
	//************************************************************************************

	public int getDuration() {
		// Gives 0 when the file could not be loaded.
		return (mPlayer != null) ? mPlayer.getDuration() : 0;
	}
	
	//************************************************************************************
	//	Event Handlers
	//************************************************************************************
	
	@Override
	public void onCompletion(MediaPlayer arg0) {
		// Ended: stopped, so the next togglePlay plays again from the start and the follower ends.
		stop();
		if (listener != null) listener.onComplete(this);
	}

	@Override
	public void onAudioFocusChange(int arg0) {
		
	}
	
	//************************************************************************************
	//	SoundFollower (Runnable)
	//************************************************************************************
	
	private class SoundFollower implements Runnable {
		
		/**
		 * volatile so a false written by stop on another thread is seen by the polling loop.
		 */
		public volatile boolean shouldRun = true;

		@Override
		public void run() {
			// The listener is checked once; if none is set when play runs, this thread ends at
			// once and a listener set later gets no progress.
			if (listener != null) {
				int timePassed = 0;
				int totalDuration = mPlayer.getDuration();
				// The position is read only while playing, so a paused sound keeps the loop
				// sleeping without reports. With a 3000 ms sound the loop runs about 75 times at
				// 40 ms before timePassed reaches totalDuration.
				while(shouldRun && timePassed < totalDuration) {
					if (playing) {
						timePassed = mPlayer.getCurrentPosition();
						listener.onProgress(timePassed, totalDuration);
					}
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
}
