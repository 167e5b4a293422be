/*
 * WebViewClient that, once a page finishes loading, makes the view transparent and fades it in.
 * When a link is tapped, it logs a Google Analytics event through CustomApplication. Links
 * containing "youtube" stay in the WebView, and all others open in an external app.
 */
package fr.velsara.climats.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.velsara.climats.R;
import fr.velsara.climats.params.CustomApplication;

public class CustomWebViewClient extends WebViewClient {

	Context context;

	public CustomWebViewClient(Context context) {
		super();
		this.context = context;
	}


	/*** EVENTS ***/
	@Override
	public void onPageFinished(WebView view, String url) {
		view.setBackgroundColor(Color.TRANSPARENT);
	   	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	   		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// Apply animation
		Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.webview_fade_in);
        view.startAnimation(fadeInAnimation);
	};

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// GA
		if (context instanceof Activity) {
			CustomApplication application = (CustomApplication) ((Activity)context).getApplication();
			application.sendGAEvent("WebView", "Clic lien", url);
		}

		// Returning false lets the WebView load the URL itself, and any URL containing "youtube"
		// anywhere qualifies.
		if (url.contains("youtube")) {
			return false;
		} else {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    	context.startActivity(browserIntent);

	    	// True tells the WebView not to load the URL, since the external activity handles it.
	    	return true;
		}
	}
}
