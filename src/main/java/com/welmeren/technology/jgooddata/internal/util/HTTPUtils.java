/*
 * Builds Apache HttpClient requests, serializes map payloads to JSON bodies, and reads responses
 * back as strings or JSONObjects. Every request carries the JSON Accept header and a fixed Host
 * header. A caller creates a request with one of the create methods, executes it with its own
 * client, then passes the response to getResponseContent or a getJSONContent variant. The cookie
 * helpers read a token from a cookie collection and write one back as a Cookie header. The logger
 * is the only static state.
 */
package com.welmeren.technology.jgooddata.internal.util;

import static com.welmeren.technology.jgooddata.internal.util.GoodDataConstants.CONTENT_TYPE;
import static com.welmeren.technology.jgooddata.internal.util.GoodDataConstants.GD_WELRELIA_HOST;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPUtils {

	private final static Logger log = LoggerFactory.getLogger(HTTPUtils.class);

	public final static HttpGet createGet(String url, Header... headers) throws IOException {
        log.debug("Creating get to: " + url);

		HttpGet get = new HttpGet(url);
		setUpHeaders(get, headers);
		return get;
	}
	
	public static HttpPost createPost(String url, Map<String, Object> headersAndData, Header... headers)
			throws IOException {

        log.debug("Creating post to: " + url);
        
		HttpPost post = new HttpPost(url);
		// The body's content type is set on the entity below, not through the headers.
		setUpHeaders(post, headers);

		// A null or empty map leaves the post with no body at all, rather than an empty {} body.
		if (headersAndData != null && !headersAndData.isEmpty()) {

			// Nested maps become nested JSON objects. For example, envelop("project",
			// {"title":"x"}) posts {"project":{"title":"x"}}.
			String jsonData = new JSONObject(headersAndData).toString();
            log.debug("Post Data: " + jsonData);
            
			// The body is always encoded as UTF-8, whatever the platform charset.
			StringEntity input = new StringEntity(jsonData, "UTF-8");
			input.setContentType(CONTENT_TYPE);
			post.setEntity(input);
		}

		return post;
	}

	public static HttpDelete createDelete(String url, Header... headers)
			throws ClientProtocolException, IOException {

        log.debug("Creating delete to: " + url);
        
		HttpDelete delete = new HttpDelete(url);
		setUpHeaders(delete, headers);

		return delete;
	}
	
	public static HttpPut createPut(String url, Header... headers)
			throws ClientProtocolException, IOException {

        log.debug("Creating put to: " + url);
        
		HttpPut put = new HttpPut(url);
		setUpHeaders(put, headers);
		
		return put;
	}

	/**
	 * setHeaders replaces any headers already on the request with the caller's array. The two
	 * fixed headers are added afterwards with addHeader, so they are always present. A
	 * caller-supplied Accept or Host therefore sits alongside them instead of being replaced.
	 */
	private static void setUpHeaders(HttpUriRequest baseHttp, Header... headers){
		if (headers != null && headers.length > 0) {
			baseHttp.setHeaders(headers);
		}
		baseHttp.addHeader("Accept", CONTENT_TYPE);
		baseHttp.addHeader("Host", GD_WELRELIA_HOST);
	}
	
	/**
	 * Cookie names are compared case-insensitively, and the value of the first match is returned.
	 * Null, empty or unmatched input yields null.
	 */
	public static String getCookieValue(String cookieName, Collection<Cookie> cookies) {
		if (cookies == null || cookies.isEmpty()) {
			return null;
		}

		for (Cookie cookie : cookies) {
			if (cookie.getName().equalsIgnoreCase(cookieName)) {
				return cookie.getValue();
			}
		}
		
		return null;
	}
	
	/**
	 * Name GDCAuthTT, path /gdc/account and value abc give "GDCAuthTT=abc; path=/gdc/account". A
	 * null path or value appears as the text null, while a null name throws NullPointerException.
	 */
	public static Header createCookieHeader(String cookieName, String path, String value){
		
		StringBuilder headerValue = new StringBuilder(cookieName);
		headerValue.append("=");
		headerValue.append(value);
		headerValue.append("; path=");
		headerValue.append(path);
		
		return new BasicHeader("Cookie", headerValue.toString());
	}

	public static String getResponseContent(HttpResponse response) throws IllegalStateException, IOException {
		// A 204 response returns null before the entity is read. Passing that null on to the JSON
		// helpers below makes the JSONObject constructor throw.
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT){
			return null;
		}
		
		BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent()), "UTF-8"));
		StringBuilder content = new StringBuilder();

		String output;
		// Lines are joined without their line breaks, which leaves JSON intact but merges
		// multi-line text.
		while ((output = br.readLine()) != null) {
			content.append(output);
		}
		return content.toString();
	}
	
	/**
	 * Wraps values under a single key, producing the outer object shape that createPost sends as
	 * JSON.
	 */
	public static Map<String,Object> envelop(String key, Map<String, Object> values){
		Map<String,Object> envelop = new HashMap<String,Object>();
		envelop.put(key, values);
		return envelop;
	}

	public static JSONObject getJSONContent(HttpResponse response) throws IllegalStateException, JSONException, IOException {
		return new JSONObject(getResponseContent(response));
	}
	/**
	 * A null or blank path returns the whole object. Otherwise the named member must itself be an
	 * object, or getJSONObject throws JSONException.
	 */
	public static JSONObject getJSONContent(HttpResponse response, String path) throws IllegalStateException, JSONException, IOException {
		JSONObject object = new JSONObject(getResponseContent(response));
		if(path != null && !path.trim().isEmpty()){
			return object.getJSONObject(path);
		}
		return object;
	}
	
	/**
	 * A missing key, or a value that is not a string, throws JSONException.
	 */
	public static String getJSONContentString(HttpResponse response, String key) throws IllegalStateException, JSONException, IOException {
		JSONObject object = new JSONObject(getResponseContent(response));
		return object.getString(key);
	}

}
