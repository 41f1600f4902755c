/*
 * Talks to the server over HTTP for login, token refresh, logout and profile lookup, and maps the
 * profile JSON to GDUser. Login posts the credentials, reads the SS token from the GDCAuthSST
 * cookie and the user id from the profile URI, then exchanges the SS token for a TT token in a
 * second GET; both go into a new GDSession. Logout sends a DELETE carrying both tokens of the
 * session held in GDContext. Each HTTP method builds its own client and shuts its connection
 * manager down in a finally block, so no cookies or connections carry over between calls.
 */
package com.welmeren.technology.jgooddata.internal.service;

import com.welmeren.technology.jgooddata.exception.GDInvalidLoginException;
import com.welmeren.technology.jgooddata.exception.GDSecurityException;
import com.welmeren.technology.jgooddata.exception.GoodDataException;
import com.welmeren.technology.jgooddata.internal.util.GDUtils;
import com.welmeren.technology.jgooddata.internal.util.GoodDataConstants;
import com.welmeren.technology.jgooddata.internal.util.HTTPUtils;
import com.welmeren.technology.jgooddata.resources.GDSession;
import com.welmeren.technology.jgooddata.resources.GDStatus;
import com.welmeren.technology.jgooddata.resources.GDUser;
import com.welmeren.technology.jgooddata.service.GDContext;
import com.welmeren.technology.jgooddata.service.api.GDUserService;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDUserServiceImpl extends AbstractGDService implements
		GDUserService {

	private static final long serialVersionUID = -517966625441891012L;

	private static final Logger log = LoggerFactory
			.getLogger(GDUserServiceImpl.class);

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.api.GDUserService#login(java.lang
	 * .String, java.lang.String, boolean)
	 */
	@Override
	public GDSession login(String login, String password, boolean keepConnected)
			throws GDInvalidLoginException, GoodDataException {
		// A new client per call means its cookie store holds only cookies from this login
		// exchange, which the cookie lookup below relies on.
		DefaultHttpClient client = new DefaultHttpClient();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("login", login);
		data.put("password", password);
		// The remember flag is sent as the string 1 or 0, not as a boolean.
		data.put("remember", keepConnected ? "1" : "0");
		try {
			HttpResponse response = client.execute(HTTPUtils.createPost(
					GoodDataConstants.LOGIN,
					HTTPUtils.envelop("postUserLogin", data)));
			// Any status other than 200 counts as a failed login; the body is read for the log
			// only when debug logging is on.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				if (log.isDebugEnabled()) {
					log.debug("login post response body: "
							+ HTTPUtils.getResponseContent(response));
				}
				throw new GDInvalidLoginException("Login failed: "
						+ response.getStatusLine().getStatusCode());
			}
			// The SS token is taken from the cookie the server set on this client, and the profile
			// link in the JSON body ends with the user id, which is extracted for the session.
			String ssToken = HTTPUtils.getCookieValue("GDCAuthSST",
					client.getCookieStore().getCookies());
			String profileURI = HTTPUtils.getJSONContent(response, "userLogin")
					.getString("profile");
			String userId = GDUtils.extractIdFromPath(profileURI);
			GDSession session = new GDSession(userId, ssToken);
			// The TT token is fetched with a separate client, using the SS token just received.
			session.setTTToken(getTTToken(ssToken));
			log.info("Login GoodData successful: ".concat(session.toString()));
			return session;
		} catch (IOException e) {
			log.error("Login failed: " + e.getMessage());
			throw new GoodDataException(e);
		} catch (IllegalStateException | JSONException e) {
			log.error("Failed to parse response: ".concat(e.getMessage()));
			log.debug(e.getMessage(), e);
			throw new GoodDataException(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Protected so GDServiceImpl can call it to refresh an expired TT token from the kept SS
	 * token. A non-200 reply throws GDInvalidLoginException; otherwise the value of the GDCAuthTT
	 * cookie set during this request is returned.
	 */
	protected String getTTToken(String ssToken) throws ClientProtocolException,
			IOException, GDInvalidLoginException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(HTTPUtils.createGet(
					GoodDataConstants.TOKEN_URL, createSSTokenHeader(ssToken)));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				if (log.isDebugEnabled()) {
					log.debug("getTTToken reponse content: "
							+ HTTPUtils.getResponseContent(response));
				}
				throw new GDInvalidLoginException(
						"Login error, failed to retrieve GDCAuthTT: "
								+ response.getStatusLine().getStatusCode());
			}
			return HTTPUtils.getCookieValue("GDCAuthTT", client.getCookieStore()
					.getCookies());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private String getLogoutPath(String userId) {
		return urlBuilder(GoodDataConstants.LOGIN, "/", userId);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.api.GDUserService#logout(java.lang
	 * .String)
	 */
	@Override
	public void logout(String userId) throws GoodDataException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			GDSession session = GDContext.getGDSession();
			// The tokens come from the session in GDContext, while the path uses the userId
			// argument.
			HttpResponse response = client.execute(HTTPUtils.createDelete(
					getLogoutPath(userId), createSSTokenHeader(session
							.getSSToken()), createTTTokenHeader(session
							.getTTToken())));
			// Both 200 and 204 count as a successful logout; any other status throws
			// GDInvalidLoginException.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
					&& response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
				if (log.isDebugEnabled()) {
					log.debug("Logout post response body: "
							+ HTTPUtils.getResponseContent(response));
				}
				throw new GDInvalidLoginException("Logout failed: "
						+ response.getStatusLine().getStatusCode());
			}
			log.info("Logout successfully user: "
					+ GDContext.getGDSession().getUserId());
		} catch (IOException e) {
			log.error("Logout failed: " + e.getMessage());
			throw new GoodDataException(e);
		} finally {
			client.getConnectionManager().shutdown();
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.api.GDUserService#createUser(com.
	 * welmeren.technology.jgooddata.resources.GDUser, java.lang.String)
	 */
	@Override
	public String createUser(GDUser user, String domain)
			throws GDSecurityException {
		return null;
	}

	private String getUserPath(String userId) {
		return urlBuilder(GoodDataConstants.PROFILE_URL, "/", userId);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.api.GDUserService#findUser(java.lang
	 * .String)
	 */
	@Override
	public GDUser findUser(String userId) throws GoodDataException {
		try {
			// The profile reply must hold an accountSetting object; the id is not read from the
			// JSON but copied from the argument.
			return jsonToGDUser(
					performGet("findUser", getUserPath(userId)).getJSONObject(
							"accountSetting"), userId);
		} catch (JSONException e) {
			log.error("findUser failed to convert user object: "
					+ e.getMessage());
			throw new GoodDataException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.api.GDUserService#updateUser(java.lang
	 * .String, com.welmeren.technology.jgooddata.resources.GDUser)
	 */
	@Override
	public void updateUser(String userId, GDUser user)
			throws GDSecurityException {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.api.GDUserService#updateUserStatus
	 * (java.lang.String, com.welmeren.technology.jgooddata.resources.GDStatus)
	 */
	@Override
	public void updateUserStatus(String userId, GDStatus status)
			throws GDSecurityException {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.api.GDUserService#deleteUser(java
	 * .lang.String)
	 */
	@Override
	public void deleteUser(String userId) throws GDSecurityException {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.welmeren.technology.jgooddata.service.api.GDUserService#listUsers(java.
	 * lang.String)
	 */
	@Override
	public Collection<GDUser> listUsers(String domain) {
		return null;
	}

	/**
	 * The five text fields are required: getString throws JSONException for a missing key, which
	 * findUser wraps. A ParseException on the dates is only logged and the user is still returned;
	 * since created is parsed first, a bad created value leaves updated unset too.
	 */
	private static GDUser jsonToGDUser(JSONObject json, String userId)
			throws JSONException {
		GDUser user = new GDUser();
		user.setId(userId);
		user.setLogin(json.getString("login"));
		user.setFirstName(json.getString("firstName"));
		user.setLastName(json.getString("lastName"));
		user.setEmail(json.getString("email"));
		user.setCompany(json.getString("companyName"));
		try {
			user.setCreated(GDUtils.parseDateString(json.getString("created")));
			user.setUpdated(GDUtils.parseDateString(json.getString("updated")));
		} catch (ParseException e) {
			log.info("Failed to convert string to dates [created|updated]", e);
		}
		return user;
	}

}
