/*
 * Runs one GET or POST with Apache HttpClient inside an AsyncTask and hands the body to a listener
 * on the UI thread. Parameters are collected before execute(). POST sends them form-encoded and
 * GET appends them to the URL. A 200 body is parsed as a JSON object when possible and otherwise
 * delivered as text. Any failure gives a null body, with the status code if a response arrived.
 */
package fr.velsara.climats.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSimpleRequest {
	public static final int GET=1;
	public static final int POST=2;

	protected String url;
	protected int method;
	/**
	 * Echoed back to the listener so one listener can tell several requests apart.
	 */
	protected int requestKey;
	protected List<NameValuePair> params;
	protected HttpSimpleRequestListener listener;
	
	protected RequestTask requestTask = null;
	
	/**
	 * Starts with an empty list so addParam can be chained right away.
	 */
	public HttpSimpleRequest(int requestKey, String url, int method, HttpSimpleRequestListener listener) {
		this.requestKey = requestKey;
		this.url = url;
		this.method = method;
		this.listener = listener;
		this.params = new ArrayList<NameValuePair>();
	}
	public HttpSimpleRequest(int requestKey, String url, List<NameValuePair> params, int method, HttpSimpleRequestListener listener) {
		this.requestKey = requestKey;
		this.url = url;
		this.params = params;
		this.method = method;
		this.listener = listener;
	}
	
	public HttpSimpleRequest addParam(String key, String value) {
		this.params.add(new BasicNameValuePair(key, value));
		return this;
	}
	
	/**
	 * Each call creates a new task, so cancel only reaches the latest one.
	 */
	public HttpSimpleRequest execute() {
		this.requestTask = new RequestTask();
		this.requestTask.execute(url);
		return this;
	}
	
	/**
	 * After AsyncTask.cancel, onPostExecute is not called, so the listener hears nothing.
	 */
	public void cancel() {
		if (this.requestTask != null)
			this.requestTask.cancel(true);
	}
	
  protected class RequestTask extends AsyncTask<String, Integer, String> {

  	/**
  	 * Stays 0 when no response arrives, as on a connection error.
  	 */
  	private int resultCode = 0;
  	
  	@Override
    protected void onPreExecute() {
  		super.onPreExecute();
  	}
  	
  	@Override
    protected String doInBackground(String... uri) {
      DefaultHttpClient httpclient = new DefaultHttpClient();
      HttpResponse response;
      String result = null;
      ByteArrayOutputStream out = null;
      try {
      	HttpUriRequest request = null;
        if (method == HttpSimpleRequest.POST) {
        	request = new HttpPost(uri[0]);
        	if (params != null)
            ((HttpPost)request).setEntity(new UrlEncodedFormEntity(params));
        } else {
        	if (params == null) {
        		request = new HttpGet(uri[0]);
        	} else {
        		// The parameters are appended directly, so the URL must already end with its
        		// separator, as in "...?".
        		request = new HttpGet(uri[0] + URLEncodedUtils.format(params, "utf-8"));
        	}
        }
        response = httpclient.execute(request);
        StatusLine statusLine = response.getStatusLine();
        this.resultCode = statusLine.getStatusCode();
        if (this.resultCode == HttpStatus.SC_OK) {
          out = new ByteArrayOutputStream();
          // The body is decoded by ByteArrayOutputStream.toString with the platform default
          // charset.
          response.getEntity().writeTo(out);
          result = out.toString();
        } else {
	        //Closes the connection.
	        response.getEntity().getContent().close();
	        // Sending a non-200 status through the IOException handler keeps result null while
	        // resultCode still holds the status.
	        throw new IOException(statusLine.getReasonPhrase());
        }
      } catch (ClientProtocolException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      } finally {
      	// The client is used for one request only, so its connections are released here.
      	httpclient.getConnectionManager().shutdown();
      	if (out != null) {
      		try { out.close(); }
      		catch (IOException e) { e.printStackTrace(); }
      	}
      }
      
      return result;
    }

    @Override
    protected void onPostExecute(String result) {
      if (result == null) {
          Log.i("HttpSimpleRequest", "result is null");
          // Network error or HTTP status other than 200: the listener gets no data.
          if (listener != null)
            listener.onRequestResult(requestKey, resultCode, null);
      } else {
      	if (listener != null) {
	      	try {
	      		// Bodies that are not a JSON object, a JSON array included, fall back to
	      		// onRequestResult.
	      		JSONObject jsonResult = new JSONObject(result);
	      		listener.onRequestJSONResult(requestKey, resultCode, jsonResult);
	      	} catch (JSONException e) {
	      		listener.onRequestResult(requestKey, resultCode, result);
	      	}
      	} else {
      		Log.i("HttpSimpleRequest", "no listener provided...");
      	}
      }
    }
  }

}
