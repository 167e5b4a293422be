/*
 * Runs a two-image crossfade slideshow over the media files in medias, and opens a fullscreen
 * viewer when either image is tapped. buildDiapo must run after medias is set and the layout
 * exists: it shows the first image in view A and, only when there are two or more images, wires
 * view B and creates the handler. onResume posts timerTask, which calls diapoNext to fade A out
 * while B fades in with the next file. onAnimationEnd then copies B's image into A, hides A and
 * posts the timer again, so the cycle repeats until a pause or a missing file.
 */
package fr.velsara.climats;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import fr.velsara.climats.models.data.Media;
import fr.velsara.climats.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSlideShowActivity extends BaseActivity implements Animation.AnimationListener {
	protected List<Media> medias;
	protected ImageView imgDiapoA;
	protected ImageView imgDiapoB;
	protected boolean paused = false;
	protected Handler timerHandler;
	protected int currentImageDiapo = 0;
	/**
	 * All three values are in milliseconds: each fade lasts 1 s, and the next step starts 3 s
	 * after onResume or after a fade-in ends.
	 */
	private static final long FADE_OUT_DURATION = 1000;
	private static final long FADE_IN_DURATION = 1000;
	private static final long TIMER_DIAPO_DELAY = 3000;
	
	protected AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
	/**
	 * Set when the next file is missing and never cleared, so timerTask does nothing for the rest
	 * of this activity's life, even after onResume posts it again.
	 */
	private boolean shouldStop = false;
	/**
	 * Defaults to the activity title read in onCreate; setSlideShowTitle can replace it before a
	 * tap sends it as the "title" extra.
	 */
	private String slideShowTitle;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.slideShowTitle = this.getTitle().toString();
	}

	private Runnable timerTask = new Runnable() {
	    public void run() {
	      if(!shouldStop) {
	    	  diapoNext();
	      }
	    }
	};

	/**
	 * Does nothing for a null or empty list; with a single image, no handler is created, which
	 * matches the size > 1 guards in onResume and onPause.
	 */
	protected void buildDiapo(){
		if(medias == null || medias.size() == 0){
			return;
		}
		imgDiapoA = (ImageView)findViewById(R.id.diapoImgA);
		imgDiapoA.setImageURI(StorageUtils.getFileUri(this, medias.get(0).getFilename()));
		imgDiapoA.setOnClickListener(clickDiapo);
		if(medias.size()>1){
			imgDiapoB = (ImageView)findViewById(R.id.diapoImgB);
			imgDiapoB.setOnClickListener(clickDiapo);
			timerHandler = new Handler();
		}
	}

	@Override public void onResume(){
		super.onResume();
		paused = false;
		// timerHandler exists only if buildDiapo already ran with two or more images, so the list
		// must be filled before the activity resumes.
		if(medias != null && medias.size() > 1){
			timerHandler.postDelayed(timerTask, TIMER_DIAPO_DELAY);
		}
	}
	
	@Override public void onPause(){
		super.onPause();
		paused = true;
		if(medias != null && medias.size() > 1){
			timerHandler.removeCallbacks(timerTask);
		}
	}
	
	public void setSlideShowTitle(String title){
		this.slideShowTitle = title;
	}
	
	private View.OnClickListener clickDiapo = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// Passes every filename, not just the current one, as a string list under "images".
			int count = medias.size();
			ArrayList<String> images = new ArrayList<String>(count);
			for(int i=0; i<count; i++){
				images.add(medias.get(i).getFilename());
			}
			
			Intent intent = new Intent(AbstractSlideShowActivity.this, FullscreenSlideShowActivity.class);
			intent.putExtra("title", slideShowTitle);
			intent.putExtra("images", images);
			startActivity(intent);
		}
	};

	private void diapoNext(){
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(accelerateInterpolator);
		fadeOut.setDuration(FADE_OUT_DURATION);
		imgDiapoA.setVisibility(View.VISIBLE);
		imgDiapoA.startAnimation(fadeOut);
		
		// The index wraps around: with 3 images, 2 becomes 3, which equals the size, so it resets
		// to 0 and the first image follows the last.
		currentImageDiapo++;
		if(currentImageDiapo == medias.size()){
			currentImageDiapo = 0;
		}
		Uri imgUri = StorageUtils.getFileUri(this, medias.get(currentImageDiapo).getFilename());
		File imgFile = new File(imgUri.getPath());
		// With no file, B is not animated, so onAnimationEnd never fires and no further timer is
		// posted.
		if(!imgFile.exists()) {
			shouldStop = true;
		}else{
			imgDiapoB.setImageURI(imgUri);
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setInterpolator(accelerateInterpolator);
			fadeIn.setDuration(FADE_IN_DURATION);
			fadeIn.setAnimationListener(this);
			fadeIn.setFillAfter(true);
			imgDiapoB.startAnimation(fadeIn);
		}
	}

	@Override public void onAnimationEnd(Animation animation) {
		// While paused, the timer is not reposted here; onResume posts it again.
		if(!paused) {
			// A takes over the image B now shows, so the next diapoNext fades out the current
			// image and not the older one.
			imgDiapoA.setImageBitmap(((BitmapDrawable)imgDiapoB.getDrawable()).getBitmap());														
			imgDiapoA.setVisibility(View.INVISIBLE);
			timerHandler.postDelayed(timerTask, TIMER_DIAPO_DELAY);
		}
	}
	@Override public void onAnimationRepeat(Animation animation) {}
	@Override public void onAnimationStart(Animation animation) {}
	
}
