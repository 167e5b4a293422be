/*
 * Shows the help page, stored as "aide.html", in a transparent WebView and lets the user send a
 * problem report by e-mail. The stored HTML is wrapped in a page-liste div and an HTML body before
 * it is loaded. The menu hides the help button, because this screen is the help. clickSignaler
 * prefills an e-mail with device details and records an analytics event.
 */
package fr.velsara.climats;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import fr.velsara.climats.params.CustomApplication;
import fr.velsara.climats.utils.CustomWebViewClient;
import fr.velsara.climats.utils.HtmlUtils;
import fr.velsara.climats.utils.StorageUtils;

public class AideActivity extends BaseActivity {
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aide);
		
		//Charge le contenu de l'aide
		String html = StorageUtils.getFileContent(this, "aide.html");
		html = HtmlUtils.addHtmlBody("<div id='page-liste'>" + html + "</div>");
		
		WebView webView = ((WebView) findViewById(R.id.webView));
		// Fully transparent, so the activity background shows through. It is set again after
		// the page loads.
		webView.setBackgroundColor(Color.TRANSPARENT);
		// The base URL ends with a slash so that relative links in the page, such as an image
		// path, resolve inside the app's files directory.
		webView.loadDataWithBaseURL("file://" + this.getFilesDir().getAbsolutePath() + "/", html, "text/html", "UTF-8", null);
		// The client is set after the load call; its onPageFinished applies the background again
		// and, on Honeycomb and later, uses a software layer.
		webView.setWebViewClient(new CustomWebViewClient(this) {
			@Override public void onPageFinished(WebView webView, String url){
				webView.setBackgroundColor(Color.TRANSPARENT);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null); //On désactive l'accélération matérielle
				}
			}
		});
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Replaces BaseActivity's version without calling it, so the help button that the base
		// class makes visible stays hidden here.
		getActionBar().getCustomView().findViewById(R.id.btnAide).setVisibility(View.GONE);
		return true;
	}
	
	//Ouvre un e-mail de signalement de problème
	public void clickSignaler(View v){
		// ACTION_SENDTO with a mailto URI limits the targets to e-mail apps; the address and
		// subject come from string resources.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getResources().getString(R.string.signaler_email), null));
		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.signaler_sujet));
		// Html.fromHtml turns the markup into styled text, so the small font and line breaks show
		// in mail apps that accept it.
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getDeviceInfos()));
		startActivity(Intent.createChooser(i, getString(R.string.signaler_un_probleme)));
		
		((CustomApplication)getApplication()).sendGAEvent("Aide", "Signaler un problème", "Signaler un problème");
	}
	
	/**
	 * Builds an HTML block with the OS version, architecture, SDK level, device, model and product
	 * between separator lines, then three line breaks that leave room for the user's description.
	 */
	private String getDeviceInfos(){
    	return "<small><small>" +
    			"---------------------------------------------------------------------------------<br />" +
    			"DEVICE INFORMATION<br />" +
    			"(ne pas supprimer / don't remove following)<br />" +
    			"os.version : " + System.getProperty("os.version") + "<br />" +
    			"os.arch : " + System.getProperty("os.arch") + "<br />" +
    			"os.Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT + "<br />" +
    			"os.Build.DEVICE : " + Build.DEVICE + "<br />" +
    			"os.Build.MODEL : " + Build.MODEL + "<br />" +
    			"os.Build.PRODUCT : " + Build.PRODUCT + "<br />" +
    			"---------------------------------------------------------------------------------<br />" +
    			"Merci de votre retour, veuillez décrire votre problème avec un maximum de détails / thank you for your feedback, please describe your problem in as much details as possible :<br />" +
    			"---------------------------------------------------------------------------------" +
    			"</small></small><br /><br /><br />";
    	
    }
	
	

}
