/*
 * Wraps an HTML fragment in a full document that links two stylesheets from the app assets, after
 * turning strong, em and u tags into classed spans.
 */
package fr.velsara.climats.utils;

public class HtmlUtils {

	public static String addHtmlBody(String html) {
		return "<!doctype html><html><head>"
			+ "<link rel='stylesheet' type='text/css' href='file:///android_asset/base.css' />"
			+ "<link rel='stylesheet' type='text/css' href='file:///android_asset/styles.css' />"
			+ "</head><body>"
			+ cleanHtml(html)
			+ "</body></html>";
	}

	/**
	 * Only exact lowercase tags without attributes match, so "<strong class='x'>" stays unchanged.
	 */
	public static String cleanHtml(String html) {
		return html
			.replace("<strong>", "<span class=\"strong\">").replace("</strong>", "</span>")
			.replace("<em>", "<span class='em'>").replace("</em>", "</span>")
			.replace("<u>", "<span class='underline'>").replace("</u>", "</span>");
	}

	
}
