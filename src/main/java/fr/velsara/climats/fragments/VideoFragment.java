/*
 * Shows one YouTube video: newInstance records the video id, onCreate starts player initialization
 * with this fragment as the listener, and the player then either cues that video or, on failure,
 * shows a toast with the result.
 */
package fr.velsara.climats.fragments;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class VideoFragment extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener {
	
	private static final String YOUTUBE_DEVELOPER_KEY="YOUR_YOUTUBE_API_KEY";
	private YouTubePlayer player;
	private String videoSrc;
	
	public static VideoFragment newInstance(String videoSrc){
		VideoFragment f = new VideoFragment();
		// The id is kept both in the field, which is read once the player is ready, and in the
		// arguments bundle.
		f.setVideoSrc(videoSrc);
		Bundle b = new Bundle();
		b.putString("videoSrc", videoSrc);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		initialize(YOUTUBE_DEVELOPER_KEY,this);
	}
	
	/**
	 * @param src : a YouTube video id
	 */
	private void setVideoSrc(String src){
		videoSrc=src;
	}
	

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
			YouTubePlayer player, boolean restored) {
		this.player = player;
		Log.i("Main","onInitialisationSuccess, videoUrl="+videoSrc);
		// A restored player keeps its own video, so cueing happens only on a fresh start; cueVideo
		// loads the video without playing it.
		if(!restored && videoSrc!=null){
			player.cueVideo(videoSrc);
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult result) {
		Toast.makeText(getActivity(),"Oh no ! "+result.toString(),Toast.LENGTH_LONG).show();
	}

}
