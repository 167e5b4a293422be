/*
 * Shows the app's legal notices and credits on one WebView page and lets the user email a problem
 * report. onCreate builds the page from two HTML files read through StorageUtils, with a table of
 * contents linking to in-page anchors. clickSignaler opens a mail chooser whose body carries the
 * device details built by getDeviceInfos.
 */
package fr.velsara.climats;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;

import fr.velsara.climats.utils.CustomWebViewClient;
import fr.velsara.climats.utils.HtmlUtils;
import fr.velsara.climats.utils.StorageUtils;

public class ParamsActivity extends BaseActivity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_params);

        generateWebView();
    }

    private void generateWebView()
    {
        String mentionsLegales = StorageUtils.getFileContent(this, "mentions_legales.html");
        String credits = StorageUtils.getFileContent(this, "credits.html");

        String html = "<div id='page-liste'>" +
                "<ul id='sommaire-params'>" +
                "\t<li><a href='#mentions_legales'>Mentions légales</a></li>" +
                "\t<li><a href='#credits'>Crédits</a></li>" +
                "</ul>" +
                "<div class='page'>" +
                   "\t<a name='mentions_legales'></a>" +
                   "\t<h1>Mentions légales</h1>" +
                   mentionsLegales.replace("h1", "h2") +
                "</div>" +
                "<div class='page'>" +
                    "\t<a name='credits'></a>" +
                    "\t<h1>Crédits</h1>" +
                    credits +
                "</div>" +
                "</div>";


        html = HtmlUtils.addHtmlBody(html);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The base URL points at the app's private files directory, so relative image or
        // stylesheet paths in the HTML resolve to files stored there.
        webView.loadDataWithBaseURL("file://" + getFilesDir().getAbsolutePath() + "/", html, "text/html", "UTF-8", null);
        // An alpha of 1 out of 255 leaves the view almost fully transparent.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        webView.setWebViewClient(new CustomWebViewClient(this));
    }

    /**
     * Takes a View, the signature Android requires for an onClick handler declared in layout XML.
     */
    public void clickSignaler(View view)
    {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email; the
        // address and subject come from string resources.
        Intent mailer = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", getResources().getString(R.string.signaler_email), null));
        mailer.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.signaler_sujet));
        // Html.fromHtml turns the markup from getDeviceInfos into styled text, so the br tags
        // become line breaks in the mail body.
        mailer.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getDeviceInfos()));
        startActivity(Intent.createChooser(mailer, getString(R.string.signaler_un_probleme)));
    }

    /**
     * Builds an HTML block with OS version, CPU architecture, SDK level and the device, model and
     * product names, then a bilingual request to describe the problem; the trailing breaks leave
     * room for the user's text.
     */
    private String getDeviceInfos() {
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
                "Merci de votre retour, veuillez décrire votre problème avec un maximum de détails / " +
                    "thank you for your feedback, please describe your problem in as much details as possible :" +
                    "<br />---------------------------------------------------------------------------------" +
                    "</small></small><br /><br /><br />";
    }
}
