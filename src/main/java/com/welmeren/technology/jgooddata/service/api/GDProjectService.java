package com.welmeren.technology.jgooddata.service.api;

import com.welmeren.technology.jgooddata.exception.GDMissingRequiedAttributeException;
import com.welmeren.technology.jgooddata.exception.GoodDataException;
import com.welmeren.technology.jgooddata.resources.GDProject;

import java.io.Serializable;
import java.util.Collection;

/**
 * Serializable, so implementations carry their state through serialization.
 */
public interface GDProjectService extends Serializable {

	/**
	 * Performs the creation of the project based on the {@link GDProject} "template"
	 * 
	 * @param projectParm
	 * @return project id
	 * @throws GoodDataException
	 * @throws GDMissingRequiedAttributeException
	 */
	public String createProject(GDProject projectParm) throws GoodDataException, GDMissingRequiedAttributeException;

	/**
	 * Returns the project for the given id as a GDProject.
	 */
	public GDProject findProject(String idProject) throws GoodDataException;

	public void deleteProject(String idProject) throws GoodDataException;

	/**
	 * Declares no checked exception, unlike the lookups above.
	 */
	public Collection<GDProject> listProjects(String cnpj);

	/**
	 * Every name in roles is applied to the same user in the project.
	 */
	public void addUser(String projectId, String cnpj, Collection<String> roles);

	/**
	 * Exports a GoodData project.<br>
	 * Use {@link GDDataService#getTaskStatus(String, String)} to check the task status.
	 * @param projectId
	 * @param exportData 
	 * @param exportUsers 
	 * @return task id
	 * @see com.welmeren.technology.jgooddata.resources.TaskStatus
	 */
	public String exportProject(String projectId, boolean exportData, boolean exportUsers);

	/**
	 * Imports a GoodData project.<br>
	 * Use {@link GDDataService#getTaskStatus(String, String)} to check the task status.
	 * @param fileName
	 * @return task id 
	 */
	public String importProject(String fileName);
}
