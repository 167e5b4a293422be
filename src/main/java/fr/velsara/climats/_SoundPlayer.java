package fr.velsara.climats;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

/**
 * Plays the raw resource named by the "audioFile" extra and closes itself when the sound ends.
 */
public class _SoundPlayer extends Activity implements MediaPlayer.OnCompletionListener {
	
	MediaPlayer mPlayer = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// on extrait le nom du fichier audio a appeler (sans son path, il est cherché dans les ressources raw)
		final String audioFileName = this.getIntent().getExtras().getString("audioFile");
		
		// on commence a jouer le fichier qu'on appelle dans cette activité
		playAudio(audioFileName);
		
		// on laisse la suite se préparer
		super.onCreate(savedInstanceState);
	}
	
    
    private void playAudio(final String audioFileName) {
    	Log.i("playAudio", "audio : "+audioFileName);
		// retrieve the raw resource id from its name
		int audioId = getResources().getIdentifier("raw/"+audioFileName, null, getPackageName());
		
		// reset player if exists
		if(mPlayer != null) {
			// Only a previous player is stopped before the new one replaces it.
			mPlayer.stop();
		}

		// create player
		mPlayer = MediaPlayer.create(this, audioId);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setVolume(100.0f, 100.0f);
		mPlayer.start();
	}
	
    
    
	@Override
	public void onDestroy() {
		
		if(mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
		}
		super.onDestroy();
	}
	
	
	
	
	@Override
	public void onCompletion(MediaPlayer arg0) {
		// The activity lives only as long as the sound.
		this.finish();
	}

}
