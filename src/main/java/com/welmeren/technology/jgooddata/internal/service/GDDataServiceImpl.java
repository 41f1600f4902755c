/*
 * Implements data-set operations against the data API: listing data sets, downloading a load
 * template and its manifest, uploading a data file over WebDAV and starting a pull task, posting a
 * delete query, and reading a task's status. JSON calls go through the inherited performGet and
 * performPost, which attach the TT token cookie from the current GDContext session and throw on
 * non-success statuses. Binary downloads use a separate client in this class. uploadData needs
 * credentials in GDContext and returns a task URI that getTaskStatus can poll. In each method, a
 * JSONException from reading a response is logged and rewrapped as GoodDataException.
 */
package com.welmeren.technology.jgooddata.internal.service;

import com.welmeren.technology.jgooddata.exception.GDMissingRequiedAttributeException;
import com.welmeren.technology.jgooddata.exception.GoodDataException;
import com.welmeren.technology.jgooddata.internal.util.GDUtils;
import com.welmeren.technology.jgooddata.internal.util.GoodDataConstants;
import com.welmeren.technology.jgooddata.internal.util.HTTPUtils;
import com.welmeren.technology.jgooddata.resources.GDResource;
import com.welmeren.technology.jgooddata.resources.TaskStatus;
import com.welmeren.technology.jgooddata.service.GDContext;
import com.welmeren.technology.jgooddata.service.api.GDDataService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation based on Data API
 * 
 */
public class GDDataServiceImpl extends AbstractGDService implements GDDataService {

	private static final Logger	log			= LoggerFactory.getLogger(GDDataServiceImpl.class);

	/**
	 * Chunk size in bytes for copying a binary response body into memory; it changes only how many
	 * reads are made, not the result.
	 */
	private static final Integer	BUFFER_SIZE	= 512;

	/**
	 * Builds "<DATA_URL>/<projectId>/query/datasets" by plain concatenation, inserting projectId
	 * as given with no encoding.
	 */
	private String listDataSetsPath(final String projectId) {
		return urlBuilder(GoodDataConstants.DATA_URL, "/", projectId, "/query/datasets");
	}

	/**
	 * Perform an {@link HttpGet}, returning a {@link InputStream} with message body
	 * 
	 * @param path URL path within GoodDat web service.
	 * @return message body
	 * @throws GoodDataException when errors occurs or server RESPONSE have invalid HTTP Status
	 */
	private InputStream performGetBinary(final String path) throws GoodDataException {
		// A new client is made for each call, and its connection manager is shut down in the outer
		// finally, so the body has to be copied out before this method returns.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(path);
			// The same TT token cookie that the JSON requests use, read from the session at call
			// time.
			get.addHeader(createTTTokenHeader(GDContext.getGDSession().getTTToken()));
			get.addHeader("Accept",
					"application/zip,text/html,application/xhtml+xml,application/xml,application/json");
			get.addHeader("Accept-Encoding", "gzip,deflate,sdch");

			HttpResponse response = client.execute(get);

			// Only 200 and 204 pass this check; any other status, 401 included, becomes a plain
			// GoodDataException rather than GDTokenExpiredException.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
					&& response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
				if (log.isDebugEnabled()) {
					// Reading the body for the log consumes it, so this happens only when debug
					// logging is on and right before throwing.
					log.debug("performGetBinary post response body: " + HTTPUtils.getResponseContent(response));
				}
				throw new GoodDataException("performGetBinary failed: " + response.getStatusLine().getStatusCode());
			}

			ByteArrayOutputStream out = null;
			try {
				InputStream in = response.getEntity().getContent();
				out = new ByteArrayOutputStream();
				byte[] read = new byte[BUFFER_SIZE];
				int count;

				// Copies the whole body, stopping when read returns -1 at end of stream.
				while ((count = in.read(read)) > 0) {
					out.write(read, 0, count);
				}

				// The caller gets an in-memory copy that stays readable after the connection is
				// closed; the whole body is held in memory at once.
				return new ByteArrayInputStream(out.toByteArray());
			} finally {
				if (out != null) {
					out.close();
				}
			}
		} catch (IOException e) {
			log.error("performGetBinary failed: " + e.getMessage());
			throw new GoodDataException(e);
		} finally {
			// Runs on both success and failure, releasing the client's connections after the body
			// has been copied.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.welmeren.technology.jgooddata.service.api.GDDataService#listDataSets(java.lang.String)
	 */
	@Override
	public Collection<GDResource> listDataSets(final String projectId) throws GoodDataException {
		try {
			JSONObject json = performGet("listDataSets", listDataSetsPath(projectId));
			// Expects a response shaped {"query": {"entries": [...]}}; each entry goes through the
			// inherited jsonToGDResource, which requires author, title, summary and category keys.
			JSONArray data = json.getJSONObject("query").getJSONArray("entries");
			// Sized to the entry count; an empty entries array yields an empty collection, not
			// null.
			Collection<GDResource> dataSet = new ArrayList<>(data.length());

			for (int idx = 0; idx < data.length(); idx++) {
				dataSet.add(jsonToGDResource(data.getJSONObject(idx)));
			}

			return dataSet;
		} catch (JSONException e) {
			log.error("Failed to convert json object: " + e.getMessage());
			throw new GoodDataException(e);
		}
	}

	/**
	 * Example: projectId "p1", dataSetName "sales" and endPath "/template" give
	 * "<DATA_URL>/p1/ldm/singleloadinterface/dataset.sales/template".
	 */
	private String dataSetPath(final String projectId, final String dataSetName, final String endPath) {
		return urlBuilder(GoodDataConstants.DATA_URL, "/", projectId, "/ldm/singleloadinterface/", "dataset.",
				dataSetName, endPath);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.welmeren.technology.jgooddata.service.api.GDDataService#getDataSetTemplate(java.lang.String, java.lang.String)
	 */
	@Override
	public InputStream getDataSetTemplate(final String projectId, final String dataSetName) throws GoodDataException {
		return performGetBinary(dataSetPath(projectId, dataSetName, "/template"));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.welmeren.technology.jgooddata.service.api.GDDataService#getSLIManifest(java.lang.String, java.lang.String)
	 */
	@Override
	public String getSLIManifest(final String projectId, final String dataSetName) throws GoodDataException {
		try {
			// This is the same URL that dataSetPath builds with "/manifest".
			JSONObject json = performGet("getSLIManifest",
					urlBuilder(GoodDataConstants.DATA_URL, "/", projectId, "/ldm/singleloadinterface/", "dataset.",
							dataSetName, "/manifest"));
			// Returns only the dataSetSLIManifest object, serialized back to a JSON string, and
			// drops any outer fields.
			return json.getJSONObject("dataSetSLIManifest").toString();
		} catch (JSONException e) {
			log.error("getSLIManifest failed to convert json content: " + e.getMessage());
			throw new GoodDataException(e);
		}
	}

	/**
	 * Endpoint that starts the pull task: "<DATA_URL>/<projectId>/etl/pull".
	 */
	private String proccessTaskUploadPath(final String projectId) {
		return urlBuilder(GoodDataConstants.DATA_URL, "/", projectId, "/etl/pull");
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.welmeren.technology.jgooddata.service.api.GDDataService#uploadData(java.lang.String, java.lang.String,
	 *      java.io.InputStream)
	 */
	@Override
	public String uploadData(final String projectId, final String pullIntegration, final InputStream data)
			throws GoodDataException, GDMissingRequiedAttributeException {
		// Checked before any network call, because the WebDAV upload authenticates with these
		// credentials rather than with the token cookie.
		if (GDContext.getCredentials() == null) {
			throw new GDMissingRequiedAttributeException("Missing credentials for Good Data WebDav login");
		}

		HttpClient client = new HttpClient();
		// AuthScope.ANY offers the credentials to any host and realm, and preemptive mode sends
		// them with the first request instead of waiting for a challenge.
		client.getState().setCredentials(AuthScope.ANY, GDContext.getCredentials());
		client.getParams().setAuthenticationPreemptive(true);

		try {
			StringBuilder path = new StringBuilder(GoodDataConstants.WEBDAV_URL);

			// With a pullIntegration name, the file goes into a sub-directory that MKCOL creates
			// first; the MKCOL status is not checked, so an existing directory does not stop the
			// upload.
			if (!GDUtils.isNullOrEmpty(pullIntegration)) {
				path.append("/").append(pullIntegration);
				MkColMethod mkdir = new MkColMethod(path.toString());
				client.executeMethod(mkdir);
			}

			// path now ends in "/<WEBDAV_DEFAULT_FILE_NAME>", either directly under WEBDAV_URL or
			// under WEBDAV_URL/<pullIntegration>.
			PutMethod put = new PutMethod(path.append("/").append(GoodDataConstants.WEBDAV_DEFAULT_FILE_NAME).toString());
			// Sends the caller's InputStream as the body; this method does not close it.
			put.setRequestEntity(new InputStreamRequestEntity(data));
			client.executeMethod(put);

			// Any PUT result that does not count as succeeded aborts here, before the pull task is
			// started.
			if (!put.succeeded()) {
				throw new GoodDataException("uploadData failed: " + put.getStatusCode());
			}

			Map<String, Object> postData = new HashMap<>(1);
			// The same value used for the WebDAV directory above is sent as pullIntegration,
			// including when it is null or empty.
			postData.put("pullIntegration", pullIntegration);

			// Returns the uri of pullTask, which is the value getTaskStatus takes.
			return performPost("uploadData", proccessTaskUploadPath(projectId), postData).getJSONObject("pullTask")
					.getString("uri");
		} catch (IOException e) {
			log.error("Failed to send data: " + e.getMessage());
			throw new GoodDataException(e);
		} catch (JSONException e) {
			log.error("Failed to convert response: " + e.getMessage());
			throw new GoodDataException(e);
		} finally {
			((SimpleHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
		}
	}

	private String getDeletePath(final String projectId) {
		// MAQL delete requests are posted to "<DATA_URL>/<projectId>/dml/manage".
		return urlBuilder(GoodDataConstants.DATA_URL, "/", projectId, "/dml/manage");
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.welmeren.technology.jgooddata.service.api.GDDataService#deleteData(java.lang.String, java.lang.String)
	 */
	@Override
	public String deleteData(final String projectId, final String query) throws GoodDataException {
		try {
			Map<String, Object> data = new HashMap<>(1);
			data.put("maql", query);
			// The body wraps {"maql": query} with HTTPUtils.envelop under the key "manage", and
			// the uri from the response is returned.
			return performPost("deleteData", getDeletePath(projectId), HTTPUtils.envelop("manage", data))
					.getString("uri");
		} catch (JSONException e) {
			log.error("deleteData failed to convert response" + e.getMessage());
			throw new GoodDataException(e);
		}
	}

	private String getTaskStatusPath(final String taskURI) {
		// taskURI is appended after GD_API_URL and "/", so a URI that already begins with "/"
		// produces a double slash.
		return urlBuilder(GoodDataConstants.GD_API_URL, "/", taskURI);
	}

	@Override
	public TaskStatus getTaskStatus(final String projectId, final String taskURI)
			throws GoodDataException {
		String status = null;
		try {
			JSONObject json = performGet("getTaskStatus", getTaskStatusPath(taskURI));
			// Handles two response shapes: a top-level taskStatus string, or a status nested in a
			// taskState object.
			if (json.has("taskStatus")) {
				status = json.getString("taskStatus");
			} else {
				status = json.getJSONObject("taskState").getString("status");
			}
			// valueOf needs an exact TaskStatus constant name; otherwise it throws
			// IllegalArgumentException, which is not caught here and reaches the caller unwrapped.
			return TaskStatus.valueOf(status);
		} catch (JSONException e) {
			log.error("Failed to convert task status response: " + e.getMessage());
			throw new GoodDataException(e);
		}
	}

}
