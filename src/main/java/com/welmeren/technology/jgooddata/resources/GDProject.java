/*
 * Serializable holder for one GoodData project, set and read only through its getters and setters.
 * GDLibraryTest passes a new one with only a title and summary to createProject, and gets a filled
 * one back from findProject.
 */
package com.welmeren.technology.jgooddata.resources;

import java.io.Serializable;
import java.util.Date;

public class GDProject implements Serializable {

	private static final long serialVersionUID = -2185412779003186145L;
	private String id;
	private String title;
	private String summary;
	/**
	 * findProject sets this to the id of the session user that created the project.
	 */
	private String authorId;
	/**
	 * findProject reports ENABLED for a project that was just created.
	 */
	private GDStatus status;
	private Date created;
	private Date updated;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public GDStatus getStatus() {
		return status;
	}

	public void setStatus(GDStatus status) {
		this.status = status;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

}
