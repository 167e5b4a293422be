/*
 * Callbacks that receive a request's key, its HTTP status and the body, either parsed as JSON or
 * as raw text.
 */
package fr.velsara.climats.network;

import org.json.JSONObject;

public interface HttpSimpleRequestListener {
	public void onRequestJSONResult(int requestKey, int result_code, JSONObject result);
	public void onRequestResult(int requestKey, int result_code, String result);
}
