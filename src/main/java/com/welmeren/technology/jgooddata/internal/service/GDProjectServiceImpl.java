/*
 * Creates, reads and deletes projects through the resource API, using the inherited JSON helpers
 * that attach the session's TT token. createProject requires an authorization token in GDContext
 * and returns an id that GDUtils.extractIdFromPath takes from the returned URI. findProject
 * rebuilds a GDProject from the meta and content objects of the response. Project URLs are
 * PROJECT_URL followed by "/" and the id. Response-parsing errors are logged and rewrapped as
 * GoodDataException.
 */
package com.welmeren.technology.jgooddata.internal.service;

import com.welmeren.technology.jgooddata.exception.GDMissingRequiedAttributeException;
import com.welmeren.technology.jgooddata.exception.GoodDataException;
import com.welmeren.technology.jgooddata.internal.util.GDUtils;
import com.welmeren.technology.jgooddata.internal.util.GoodDataConstants;
import com.welmeren.technology.jgooddata.internal.util.HTTPUtils;
import com.welmeren.technology.jgooddata.resources.GDProject;
import com.welmeren.technology.jgooddata.resources.GDStatus;
import com.welmeren.technology.jgooddata.service.GDContext;
import com.welmeren.technology.jgooddata.service.api.GDProjectService;

import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation based on Resource API.
 * 
 */
public class GDProjectServiceImpl extends AbstractGDService implements GDProjectService {

	/**
	 * Serial Version ID
	 */
	private static final long	serialVersionUID	= -755343187453161773L;

	/**
	 * Logger
	 */
	private static final Logger	log					= LoggerFactory.getLogger(GDProjectServiceImpl.class);

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.welmeren.technology.jgooddata.service.api.GDProjectService#createProject(com.welmeren.technology.jgooddata.resources.GDProject)
	 */
	@Override
	public String createProject(final GDProject project) throws GoodDataException {
		// Checked first so that no request is sent without the token; the same token is also
		// copied into the request content below.
		if (GDUtils.isNullOrEmpty(GDContext.getAuthorizationToken())) {
			throw new GDMissingRequiedAttributeException("Missing authorization token for project creation");
		}
		// Request payload: meta holds title and summary, and content holds guidedNavigation "1"
		// plus the token; data is then passed to HTTPUtils.envelop with the key "project".
		Map<String, Object> meta = new HashMap<>(2);
		Map<String, Object> data = new HashMap<>(2);
		Map<String, Object> content = new HashMap<>(1);
		meta.put("title", project.getTitle());
		meta.put("summary", project.getSummary());
		data.put("meta", meta);
		// content is added to data before it is filled, but the map is held by reference, so the
		// entries put in afterwards still reach the request.
		data.put("content", content);

		content.put("guidedNavigation", "1");
		content.put("authorizationToken", GDContext.getAuthorizationToken());
		try {
			String uri = performPost("createProject", GoodDataConstants.PROJECT_URL,
					HTTPUtils.envelop("project", data)).getString("uri");
			// Returns only the extracted id, not the full URI, because findProject and
			// deleteProject build their paths from the id.
			return GDUtils.extractIdFromPath(uri);
		} catch (JSONException e) {
			log.error("Failed to retrieve project uri: ", e);
			throw new GoodDataException(e);
		}
	}

	/**
	 * Example: id "abc" gives PROJECT_URL + "/abc"; a null id makes concat throw
	 * NullPointerException.
	 */
	private static String getProjectPath(final String projectId) {
		return GoodDataConstants.PROJECT_URL.concat("/").concat(projectId);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.welmeren.technology.jgooddata.service.api.GDProjectService#findProject(java.lang.String)
	 */
	@Override
	public GDProject findProject(final String projectId) throws GoodDataException {
		try {
			// The response must contain a "project" object; projectId is passed along because the
			// id is not read from the JSON.
			return jsonToGDProject(performGet("findProject", getProjectPath(projectId)).getJSONObject("project"),
					projectId);
		} catch (JSONException e) {
			log.error("findProject failed to convert project object: " + e.getMessage());
			throw new GoodDataException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.welmeren.technology.jgooddata.service.api.GDProjectService#deleteProject(java.lang.String)
	 */
	@Override
	public void deleteProject(final String projectId) throws GoodDataException {
		// Any response body is discarded; failures surface as GoodDataException or
		// GDTokenExpiredException from performDelete.
		performDelete("deleteProject", getProjectPath(projectId));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.welmeren.technology.jgooddata.service.api.GDProjectService#listProjects(java.lang.String)
	 */
	@Override
	public Collection<GDProject> listProjects(final String userId) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.welmeren.technology.jgooddata.service.api.GDProjectService#addUser(java.lang.String, java.lang.String,
	 *      java.util.Collection)
	 */
	@Override
	public void addUser(final String projectId, final String userId, final Collection<String> roles) {

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.welmeren.technology.jgooddata.service.api.GDProjectService#exportProject(java.lang.String, boolean, boolean)
	 */
	@Override
	public String exportProject(final String projectId, final boolean exportData, final boolean exportUsers) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.welmeren.technology.jgooddata.service.api.GDProjectService#importProject(java.lang.String)
	 */
	@Override
	public String importProject(final String fileName) {
		return null;
	}

	/**
	 * Converte um JSONObject para um GDProject
	 * 
	 * @param json
	 *            objeto JSON
	 * @param projectId
	 *            id do projeto
	 * @return GDProject convertido
	 * @throws JSONException
	 *             se ocorrer erro na conversao do JSON
	 */
	private static GDProject jsonToGDProject(final JSONObject json, final String projectId) throws JSONException {
		GDProject project = new GDProject();
		// title, summary, author, created and updated are read from meta, and state from content;
		// a missing key throws JSONException.
		JSONObject meta = json.getJSONObject("meta");
		project.setId(projectId);
		project.setTitle(meta.getString("title"));
		project.setSummary(meta.getString("summary"));

		String authorURL = meta.getString("author");
		// author holds a path, and only the id extracted from it is stored.
		project.setAuthorId(GDUtils.extractIdFromPath(authorURL));
		// state must exactly match a GDStatus constant name; otherwise valueOf throws
		// IllegalArgumentException, which the JSONException catch in findProject does not handle.
		project.setStatus(GDStatus.valueOf(json.getJSONObject("content").getString("state")));
		// A parse failure is only logged. Because created is parsed first, a bad created date also
		// leaves updated unset.
		try {
			project.setCreated(GDUtils.parseDateString(meta.getString("created")));
			project.setUpdated(GDUtils.parseDateString(meta.getString("updated")));
		} catch (ParseException e) {
			log.info("Failed to convert project dates", e);
		}
		return project;
	}
}
