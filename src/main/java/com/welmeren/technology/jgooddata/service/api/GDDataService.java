/*
 * Contract for a project's data. It lists datasets, fetches a dataset's template and manifest,
 * uploads and deletes data, and reports task status. Every method is keyed by a project id.
 */
package com.welmeren.technology.jgooddata.service.api;

import com.welmeren.technology.jgooddata.exception.GDMissingRequiedAttributeException;
import com.welmeren.technology.jgooddata.exception.GoodDataException;
import com.welmeren.technology.jgooddata.resources.GDResource;
import com.welmeren.technology.jgooddata.resources.TaskStatus;

import java.io.InputStream;
import java.util.Collection;

public interface GDDataService {

	public Collection<GDResource> listDataSets(String projectId) throws GoodDataException;

	public InputStream getDataSetTemplate(String projectId, String dataSetId) throws GoodDataException;

	/**
	 * Declares GDMissingRequiedAttributeException in addition to GoodDataException.
	 */
	public String getSLIManifest(String projectId, String dataSetId) throws GoodDataException, GDMissingRequiedAttributeException;
	
	public String uploadData(String projectId, String pullIntegration, InputStream data) throws GoodDataException;

	public String deleteData(String projectId, String query) throws GoodDataException;

	/**
	 * Also polls the task ids that GDProjectService.exportProject and importProject return, as
	 * their comments direct.
	 */
	public TaskStatus getTaskStatus(String projectId, String taskId) throws GoodDataException;

}
