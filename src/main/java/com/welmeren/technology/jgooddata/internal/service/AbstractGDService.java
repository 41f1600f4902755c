package com.welmeren.technology.jgooddata.internal.service;

import com.welmeren.technology.jgooddata.exception.GDTokenExpiredException;
import com.welmeren.technology.jgooddata.exception.GoodDataException;
import com.welmeren.technology.jgooddata.internal.util.GDUtils;
import com.welmeren.technology.jgooddata.internal.util.HTTPUtils;
import com.welmeren.technology.jgooddata.resources.GDResource;
import com.welmeren.technology.jgooddata.service.GDContext;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class with common operations towards the GoodData API
 * 
 */
public abstract class AbstractGDService {

	/**
	 * Logger
	 */
	private static final Logger	log		= LoggerFactory.getLogger(AbstractGDService.class);

	/**
	 * Separator between the action name and the failure detail, e.g. "listDataSets error: 404".
	 */
	private static final String	ERROR	= " error: ";

	/**
	 * Concat a list of strings into one url.
	 * 
	 * @param paths
	 * @return complete url
	 */
	protected String urlBuilder(final String... paths) {
		// A null or empty array yields "". A null element is appended as the text "null". Example:
		// ("a", "/", "b") gives "a/b".
		if (paths != null && paths.length > 0) {
			StringBuilder url = new StringBuilder();
			for (String path : paths) {
				url.append(path);
			}
			return url.toString();
		} else {
			return "";
		}
	}

	/**
	 * Execute a HTTP Post request, returning a json object
	 * 
	 * @param action
	 *            A description of the operation, easing on debugging.
	 * @param path
	 *            Path within root API URL.
	 * @param data
	 * @return JSON object of the response
	 * @throws GoodDataException
	 *             when errors occurs
	 */
	protected JSONObject performPost(final String action, final String path, final Map<String, Object> data)
			throws GoodDataException {
		try {
			// Every request carries the session's TT token as a cookie. An IOException while
			// building the request is logged with the action and wrapped.
			return performRequest(action, HTTPUtils.createPost(path, data,
					createTTTokenHeader(GDContext.getGDSession().getTTToken())));
		} catch (IOException e) {
			log.error(action + ERROR + e.getMessage());
			throw new GoodDataException(e);
		}

	}

	/**
	 * Execute a HTTP Get request, returning a json object
	 * 
	 * @param action
	 *            A description of the operation, easing on debugging.
	 * @param path
	 *            Path within root API URL.
	 * @return JSON object if available, null otherwise
	 * @throws GoodDataException
	 *             when errors occurs
	 */
	protected JSONObject performGet(final String action, final String path) throws GoodDataException {
		try {
			return performRequest(action, HTTPUtils.createGet(path, createTTTokenHeader(GDContext.getGDSession()
					.getTTToken())));
		} catch (IOException e) {
			log.error(action + ERROR + e.getMessage());
			throw new GoodDataException(e);
		}
	}

	/**
	 * Execute a HTTP Delete request, returning a json object
	 * 
	 * @param action
	 *            A description of the operation, easing on debugging.
	 * @param path
	 *            Path within root API URL.
	 * @return JSON object if available, null otherwise
	 * @throws GoodDataException
	 *             when errors occurs
	 */
	protected JSONObject performDelete(final String action, final String path) throws GoodDataException {
		try {
			return performRequest(action, HTTPUtils.createDelete(path, createTTTokenHeader(GDContext.getGDSession()
					.getTTToken())));
		} catch (IOException e) {
			log.error(action + ERROR + e.getMessage());
			throw new GoodDataException(e);
		}
	}

	/**
	 * Perform an generic HTTP Request & return JSON object, performing basic checks. Include an optional parameter to easing debug
	 * 
	 * @param action
	 *            A description of the operation, easing on debugging.
	 * @param request
	 *            Request to the GoodData API.
	 * @return JSON object if available, null otherwise
	 * @throws GoodDataException
	 *             when errors occur
	 * @throws GDTokenExpiredException
	 *             if request is unauthorized
	 */
	private static JSONObject performRequest(final String action, final HttpUriRequest request) throws GoodDataException {
		// A null or blank action falls back to "performRequest", so messages always name an
		// operation.
		String requestAction = action;
		if (requestAction == null || requestAction.trim().isEmpty()) {
			requestAction = "performRequest";
		}

		// A new client is created per call and shut down in finally, so connections are never
		// reused between requests.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);

			// 401 is left out here so it reaches the next branch as GDTokenExpiredException. Any
			// status other than 200 or 204 fails with its code.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
					&& response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT
					&& response.getStatusLine().getStatusCode() != HttpStatus.SC_UNAUTHORIZED) {
				log.error(requestAction + " reponse content: " + HTTPUtils.getResponseContent(response));
				throw new GoodDataException(requestAction + ERROR + response.getStatusLine().getStatusCode());
			} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				throw new GDTokenExpiredException("TT Token may be expired");
			}

			// An empty body, as with 204, returns null, so callers must handle null. A non-JSON
			// body becomes a GoodDataException.
			String content = HTTPUtils.getResponseContent(response);
			return content == null || content.isEmpty() ? null : new JSONObject(content);

		} catch (IOException | JSONException e) {
			log.error(requestAction + ERROR + e.getMessage());
			throw new GoodDataException(e);
		} finally {
			// Runs on every path, including thrown exceptions, after the body has been read.
			client.getConnectionManager().shutdown();
		}

	}

	/**
	 * Create a SS Token cookie header
	 * 
	 * @param ssToken
	 *            SS token
	 */
	protected Header createSSTokenHeader(final String ssToken) {
		// The SST cookie uses the same "/gdc/account" path as the TT cookie.
		return HTTPUtils.createCookieHeader("GDCAuthSST", "/gdc/account", ssToken);
	}

	/**
	 * Create a TT Token cookie header
	 * 
	 * @param ttToken
	 *            TT token
	 */
	protected Header createTTTokenHeader(final String ttToken) {
		return HTTPUtils.createCookieHeader("GDCAuthTT", "/gdc/account", ttToken);
	}

	/**
	 * Parse a json object to a {@link GDResource}
	 * 
	 * @param json
	 *            JSON object
	 * @return a GDResource
	 * @throws JSONException
	 *             if JSONException occur within execution
	 */
	protected GDResource jsonToGDResource(final JSONObject json) throws JSONException {
		// author, title, summary and category must be present or a JSONException propagates. Only
		// the id extracted from the author path is kept.
		GDResource dataSet = new GDResource();
		dataSet.setAuthorId(GDUtils.extractIdFromPath(json.getString("author")));
		dataSet.setTitle(json.getString("title"));
		dataSet.setSummary(json.getString("summary"));
		dataSet.setCategory(json.getString("category"));
		// A bad created date also skips updated, leaving both unset. A bad updated date keeps
		// created. The resource is returned either way.
		try {
			dataSet.setCreated(GDUtils.parseDateString(json.getString("created")));
			dataSet.setUpdated(GDUtils.parseDateString(json.getString("updated")));
		} catch (ParseException e) {
			log.info("Failed to parse data attributes, setting null", e);
		}
		return dataSet;
	}
}
