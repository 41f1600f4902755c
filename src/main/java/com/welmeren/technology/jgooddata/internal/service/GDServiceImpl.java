/*
 * Acts as the client-facing service: it holds the login session and a cached user profile, and
 * forwards each supported call to the user, project, data or report service obtained from
 * GDServiceFactory. Most forwarding methods first require a session, then make the call; when it
 * fails with GDTokenExpiredException or a subclass, the TT token of the held session is fetched
 * anew from its SS token and the same call is made exactly once more, while any other failure is
 * rethrown. A session comes either from the constructor or from login, and logout drops it
 * together with the cached user.
 */
package com.welmeren.technology.jgooddata.internal.service;

import com.welmeren.technology.jgooddata.exception.GDInvalidLoginException;
import com.welmeren.technology.jgooddata.exception.GDMissingRequiedAttributeException;
import com.welmeren.technology.jgooddata.exception.GDSecurityException;
import com.welmeren.technology.jgooddata.exception.GDTokenExpiredException;
import com.welmeren.technology.jgooddata.exception.GoodDataException;
import com.welmeren.technology.jgooddata.resources.GDProject;
import com.welmeren.technology.jgooddata.resources.GDResource;
import com.welmeren.technology.jgooddata.resources.GDSession;
import com.welmeren.technology.jgooddata.resources.GDStatus;
import com.welmeren.technology.jgooddata.resources.GDUser;
import com.welmeren.technology.jgooddata.resources.TaskStatus;
import com.welmeren.technology.jgooddata.service.GDContext;
import com.welmeren.technology.jgooddata.service.GDService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDServiceImpl implements GDService {

	private static final long serialVersionUID = 867280460179118118L;
	private static final Logger log = LoggerFactory
			.getLogger(GDServiceImpl.class);

	/**
	 * Null means logged out; isLogged and every guarded call test only this field, not whether its
	 * tokens are still valid.
	 */
	private GDSession session;
	/**
	 * Cached result of getLoggedUser, filled on the first request and cleared on logout.
	 */
	private GDUser loggedUser;

	/**
	 * Starts with no session, so guarded calls throw until login succeeds.
	 */
	public GDServiceImpl() {
	}

	/**
	 * Constructor.
	 *
	 * @param session an already established session
	 */
	public GDServiceImpl(GDSession session) {
		// The given session is taken as-is, so isLogged is true at once and no login request is
		// made.
		this.session = session;
	}

	/**
	 * Shared guard for the forwarding methods; it throws a plain GoodDataException, not a
	 * login-specific subtype, when no session is held.
	 */
	private void checkLoggedUser() throws GoodDataException {
		if (!isLogged()) {
			throw new GoodDataException(
					"Login required to perform the required action!");
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.welmeren.technology.jgooddata.service.GDService#getGDSession()
	 */
	@Override
	public GDSession getGDSession() {
		return this.session;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.welmeren.technology.jgooddata.service.GDService#getLoggedUser()
	 */
	@Override
	public GDUser getLoggedUser() throws GoodDataException {
		// Checking first means getGDSession below is not null when the user id is read.
		checkLoggedUser();
		// Only the first call fetches the profile through findUser, which brings its own token
		// retry; later calls return the same object until logout.
		if (this.loggedUser == null) {
			this.loggedUser = findUser(this.getGDSession().getUserId());
		}
		return this.loggedUser;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.welmeren.technology.jgooddata.service.GDService#isLogged()
	 */
	@Override
	public boolean isLogged() {
		// Only the presence of a session is tested, so an expired token still counts as logged in;
		// expiry is handled by the retry in each call.
		return this.session != null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#login(java.lang.String,
	 * java.lang.String, boolean, boolean)
	 */
	@Override
	public void login(String login, String password, boolean keepConnected,
			boolean loginWebDav) throws GDInvalidLoginException,
			GoodDataException {
		// The session login runs first, so WebDAV credentials are stored only if it returns
		// without an exception; if a session already existed they are still stored with the login
		// and password given here.
		this.login(login, password, keepConnected);
		if (loginWebDav) {
			GDContext.setCredentials(login, password);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#login(java.lang.String,
	 * java.lang.String, boolean)
	 */
	@Override
	public GDSession login(String login, String password, boolean keepConnected)
			throws GDInvalidLoginException, GoodDataException {
		// An existing session is returned as it is and the given credentials are ignored; logout
		// must run first to switch user.
		if (isLogged()) {
			return session;
		}
		// If the user service throws, the assignment never happens and session stays null.
		session = GDServiceFactory.getUserService().login(login, password,
				keepConnected);
		return session;
	}

	/**
	 * Replaces only the TT token of the held session, reusing its SS token. The cast reaches
	 * getTTToken, which is protected and not part of GDUserService; it holds because the factory
	 * returns a GDUserServiceImpl. IO and login failures become a GoodDataException carrying the
	 * cause.
	 */
	private void refreshTTToken() throws GoodDataException {
		try {
			session.setTTToken(((GDUserServiceImpl) GDServiceFactory
					.getUserService()).getTTToken(session.getSSToken()));
		} catch (IOException | GDInvalidLoginException e) {
			throw new GoodDataException("TT Token refresh failure", e);
		}
	}

	/**
	 * Decides whether a failed call gets one more try: only a token-expired exception or subtype
	 * qualifies, and then the token is refreshed before returning true. If the refresh itself
	 * fails, its exception replaces the original one.
	 */
	private boolean retryRequest(GoodDataException gdException)
			throws GoodDataException {
		if (GDTokenExpiredException.class.isAssignableFrom(gdException
				.getClass())) {
			refreshTTToken();
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#logout(java.lang.String)
	 */
	@Override
	public void logout(String userId) throws GoodDataException {
		// Does nothing when no session is held. The fields are cleared only after the remote
		// logout returns, so if it throws, the session and cached user are kept.
		if (isLogged()) {
			GDServiceFactory.getUserService().logout(userId);
			session = null;
			loggedUser = null;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#createUser(com.welmeren
	 * .technology.jgooddata.resources.GDUser, java.lang.String)
	 */
	@Override
	public String createUser(GDUser user, String domain)
			throws GDSecurityException {
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#findUser(java.lang.String
	 * )
	 */
	@Override
	public GDUser findUser(String userId) throws GoodDataException {
		// Every guarded method follows this shape: guard, call, and on failure one
		// refresh-and-retry; a failure of the second call propagates unchanged.
		checkLoggedUser();
		try {
			return GDServiceFactory.getUserService().findUser(userId);
		} catch (GoodDataException e) {
			// E.g. an expired TT token gives GDTokenExpiredException, the token is refreshed, and
			// findUser runs once more with the same id.
			if (retryRequest(e)) {
				log.debug("First try findUser", e);
				return GDServiceFactory.getUserService().findUser(userId);
			} else {
				throw e;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#updateUser(java.lang.
	 * String, com.welmeren.technology.jgooddata.resources.GDUser)
	 */
	@Override
	public void updateUser(String userId, GDUser user)
			throws GDSecurityException {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#updateUserStatus(java
	 * .lang.String, com.welmeren.technology.jgooddata.resources.GDStatus)
	 */
	@Override
	public void updateUserStatus(String userId, GDStatus status)
			throws GDSecurityException {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#deleteUser(java.lang
	 * .String)
	 */
	@Override
	public void deleteUser(String userId) throws GDSecurityException {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#listUsers(java.lang.
	 * String)
	 */
	@Override
	public Collection<GDUser> listUsers(String domain) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.welmeren.technology.jgooddata.service.GDService#createProject(com.
	 * welmeren.technology.jgooddata.resources.GDProject)
	 */
	@Override
	public String createProject(GDProject project) throws GoodDataException,
			GDMissingRequiedAttributeException {
		checkLoggedUser();
		try {
			return GDServiceFactory.getProjectService().createProject(project);
		} catch (GoodDataException e) {
			if (retryRequest(e)) {
				log.debug("First try createProject", e);
				return GDServiceFactory.getProjectService()
						.createProject(project);
			} else {
				throw e;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#findProject(java.lang
	 * .String)
	 */
	@Override
	public GDProject findProject(String projectId) throws GoodDataException {
		checkLoggedUser();
		try {
			return GDServiceFactory.getProjectService().findProject(projectId);
		} catch (GoodDataException e) {
			if (retryRequest(e)) {
				log.debug("First try findProject", e);
				return GDServiceFactory.getProjectService()
						.findProject(projectId);
			} else {
				throw e;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#deleteProject(java.lang
	 * .String)
	 */
	@Override
	public void deleteProject(String projectId) throws GoodDataException {
		checkLoggedUser();
		try {
			GDServiceFactory.getProjectService().deleteProject(projectId);
		} catch (GoodDataException e) {
			if (retryRequest(e)) {
				log.debug("First try findProject", e);
				GDServiceFactory.getProjectService().deleteProject(projectId);
			} else {
				throw e;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#listProjects(java.lang
	 * .String)
	 */
	@Override
	public Collection<GDProject> listProjects(String userId) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.welmeren.technology.jgooddata.service.GDService#addUser(java.lang.
	 * String, java.lang.String, java.util.Collection)
	 */
	@Override
	public void addUser(String projectId, String userId,
			Collection<String> roles) {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#exportProject(java.lang
	 * .String, boolean, boolean)
	 */
	@Override
	public String exportProject(String projectId, boolean exportData,
			boolean exportUsers) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#importProject(java.lang
	 * .String)
	 */
	@Override
	public String importProject(String fileName) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#listDataSets(java.lang
	 * .String)
	 */
	@Override
	public Collection<GDResource> listDataSets(String projectId)
			throws GoodDataException {
		checkLoggedUser();
		try {
			// The data calls below use the same guard-and-retry shape; only the target service and
			// arguments differ.
			return GDServiceFactory.getDataService().listDataSets(projectId);
		} catch (GoodDataException e) {
			if (retryRequest(e)) {
				log.debug("First try listDataSets", e);
				return GDServiceFactory.getDataService().listDataSets(projectId);
			} else {
				throw e;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#getDataSetTemplate(java
	 * .lang.String, java.lang.String)
	 */
	@Override
	public InputStream getDataSetTemplate(String projectId, String dataSetName)
			throws GoodDataException {
		checkLoggedUser();
		try {
			return GDServiceFactory.getDataService().getDataSetTemplate(
					projectId, dataSetName);
		} catch (GoodDataException e) {
			if (retryRequest(e)) {
				log.debug("First try getDataSetTemplate", e);
				return GDServiceFactory.getDataService().getDataSetTemplate(
						projectId, dataSetName);
			} else {
				throw e;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#getSLIManifest(java.
	 * lang.String, java.lang.String)
	 */
	@Override
	public String getSLIManifest(String projectId, String dataSetName)
			throws GoodDataException {
		checkLoggedUser();
		try {
			return GDServiceFactory.getDataService().getSLIManifest(projectId,
					dataSetName);
		} catch (GoodDataException e) {
			if (retryRequest(e)) {
				log.debug("First try getSLIManifest", e);
				return GDServiceFactory.getDataService().getSLIManifest(
						projectId, dataSetName);
			} else {
				throw e;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#uploadData(java.lang
	 * .String, java.lang.String, java.io.InputStream)
	 */
	@Override
	public String uploadData(String projectId, String pullIntegration,
			InputStream data) throws GoodDataException,
			GDMissingRequiedAttributeException {
		checkLoggedUser();
		try {
			return GDServiceFactory.getDataService().uploadData(projectId,
					pullIntegration, data);
		} catch (GoodDataException e) {
			if (retryRequest(e)) {
				log.debug("First try uploadData", e);
				// The first attempt may have consumed the stream, so it is rewound before the
				// retry; reset throws IOException on streams that do not support it. In that case
				// the original exception is thrown instead of retrying with a partly read stream.
				try {
					data.reset();
				} catch (IOException ioe) {
					// The IOException is dropped and the first failure is reported.
					throw e;
				}
				return GDServiceFactory.getDataService().uploadData(projectId,
						pullIntegration, data);
			} else {
				throw e;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#deleteData(java.lang
	 * .String, java.lang.String)
	 */
	@Override
	public String deleteData(String projectId, String query)
			throws GoodDataException {
		checkLoggedUser();
		try {
			return GDServiceFactory.getDataService().deleteData(projectId,
					query);
		} catch (GoodDataException e) {
			if (retryRequest(e)) {
				log.debug("First try deleteData", e);
				return GDServiceFactory.getDataService().deleteData(projectId,
						query);
			} else {
				throw e;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welmeren.technology.jgooddata.service.GDService#getTaskStatus(java.lang
	 * .String, java.lang.String)
	 */
	@Override
	public TaskStatus getTaskStatus(String projectId, String taskId)
			throws GoodDataException {
		checkLoggedUser();
		try {
			return GDServiceFactory.getDataService().getTaskStatus(projectId,
					taskId);
		} catch (GoodDataException e) {
			if (retryRequest(e)) {
				log.debug("First try getTaskStatus", e);
				return GDServiceFactory.getDataService().getTaskStatus(
						projectId, taskId);
			} else {
				throw e;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.welmeren.technology.jgooddata.service.GDService#listReports(java.
	 * lang.String )
	 */
	@Override
	public Collection<GDResource> listReports(String projectId)
			throws GoodDataException {
		checkLoggedUser();
		try {
			return GDServiceFactory.getReportService().listReports(projectId);
		} catch (GoodDataException e) {
			if (retryRequest(e)) {
				log.debug("First try listReports", e);
				return GDServiceFactory.getReportService().listReports(
						projectId);
			} else {
				throw e;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * #findReportGraphURI(java.lang.String, java.lang.String)
	 */
	@Override
	public String findReportGraphURI(String projectId, String reportId) {
		// No login guard or retry here: the report service only assembles a URL string and sends
		// no request.
		return GDServiceFactory.getReportService().findReportGraphURI(
				projectId, reportId);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * #findReportGraphURI(java.lang.String, java.lang.String,
	 * java.util.Map)
	 */
	@Override
	public String findReportGraphURI(String projectId, String reportId,
			Map<String, String> filters) {
		// Same as above with the filters passed through; null filters give a URL without a query
		// part.
		return GDServiceFactory.getReportService().findReportGraphURI(
				projectId, reportId, filters);
	}

}
