/*
 * Builds one page of a presentation from a slide's title and HTML. newInstance packs the slide
 * into the fragment arguments, and onCreateView reads them back. Each YouTube iframe in the HTML
 * becomes a child video fragment and is removed from the markup. The remaining HTML is wrapped and
 * shown in a WebView. While resumed, the fragment is registered on the event bus and reports the
 * page title as an analytics event.
 */
package fr.velsara.climats.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import fr.velsara.climats.R;
import fr.velsara.climats.events.EventBus;
import fr.velsara.climats.events.PageChangedEvent;
import fr.velsara.climats.models.data.SlidePresentation;
import fr.velsara.climats.params.CustomApplication;
import fr.velsara.climats.utils.CustomWebViewClient;
import fr.velsara.climats.utils.HtmlUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SlidePresentationFragment extends Fragment {
	
	/**
	 * Joined with the video id to build each child video fragment's tag.
	 */
	private static final String VIDEO_TAG = "video";
	private String titre;
	
	/**
	 * id and page are stored in the arguments too, but only titre and html are read back here.
	 */
	public static SlidePresentationFragment newInstance(SlidePresentation slide) {
		SlidePresentationFragment instance = new SlidePresentationFragment();
		
		Bundle b = new Bundle();
		b.putInt("id", slide.getId());
		b.putInt("page", slide.getPage());
		b.putString("titre", slide.getTitre());
		b.putString("html", slide.getHtml());
		instance.setArguments(b);
		
	    return instance;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slide_presentation, container, false);

        // Kept in a field because onResume sends it with the analytics event.
        this.titre = getArguments().getString("titre");
        String html = getArguments().getString("html");
        
        // Affichage du titre de la page 
        ((TextView) view.findViewById(R.id.titre)).setText(titre);
        
        // Si la page contient le lien d'une vidéo YouTube, on lance le player et on extrait le iframe du HTML
        html = extractYouTubePlayer((ViewGroup) view, html);
        html = HtmlUtils.addHtmlBody(html);

		// Affichage du html de la page
		WebView webView = (WebView) view.findViewById(R.id.webView);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new CustomWebViewClient(getActivity()));
		// Uses the app files directory, with a trailing slash, as base URL, so relative paths in
		// the HTML resolve to files stored there.
		webView.loadDataWithBaseURL("file://" + getActivity().getFilesDir().getAbsolutePath() + "/", html, 
				"text/html", "UTF-8", null);

		// fond quasi transparent
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        
		
	    return view;
	}
	
	private String extractYouTubePlayer(ViewGroup view, String html) {
		
		// Si la page contient la chaine youtube, on parse le HTML avec une regex
		if (html.indexOf("youtube") != -1) {
	        // Matches only self-closing tags, from "<iframe" to the first "/>" with no '>' or ')'
	        // in between; iframes closed with </iframe> are neither played nor removed.
	        Pattern iFramePattern = Pattern.compile("<iframe[^>)]+/>");
	        Matcher iFrameMatcher = iFramePattern.matcher(html);
	        while (iFrameMatcher.find()) {
	            String iframe = iFrameMatcher.group();
	            
	            int srcPos = iframe.indexOf("src=\"") + 5;
	            String src = iframe.substring(srcPos, iframe.indexOf("\"", srcPos));
	            
	            // On ajoute le lecteur youtube à la vue
	            addYoutubePlayer(view, src);
	        }
	        // Reuses the same pattern to strip every matched iframe, so the WebView never renders
	        // them.
	        html = html.replaceAll(iFramePattern.pattern(), "");
		}
        
        return html;
	}
	
	private void addYoutubePlayer(ViewGroup view, String src) {
		// On ajoute un fragment video pour affiche le lecteur YouTube
		String videoId = src.substring(src.lastIndexOf("/") + 1);
        VideoFragment video = VideoFragment.newInstance(videoId);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // All videos go into the same container with replace, so with several iframes the last one
        // committed stays shown.
        transaction.replace(R.id.container, video, VIDEO_TAG+videoId);
        transaction.commit();
	}
	
	@Subscribe
	public void onPageChanged(PageChangedEvent evt) {
	}
	
	@Override
	public void onPause() {
		super.onPause();
		EventBus.getInstance().unregister(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so bus events reach this page only while it
		// is resumed.
		EventBus.getInstance().register(this);
		
		CustomApplication application = (CustomApplication) getActivity().getApplication();
        // Sent on every resume, so returning to the page counts again.
        application.sendGAEvent("Découvrez", "Changement page", titre);
	}

}
