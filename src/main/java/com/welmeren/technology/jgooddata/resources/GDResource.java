/*
 * Serializable holder for one entry of a project listing. In GDLibraryTest, listDataSets and
 * listReports return these, and callers compare the title against the expected dataset or report
 * names.
 */
package com.welmeren.technology.jgooddata.resources;

import java.io.Serializable;
import java.util.Date;

public class GDResource implements Serializable {

	private static final long serialVersionUID = 5328714417690735412L;
	private String authorId;
	/**
	 * For datasets this is the dataset name, such as documento, which is the same name
	 * getSLIManifest and Importer's DATASETS use.
	 */
	private String title;
	private String summary;
	private String category;
	private Date created;
	private Date updated;

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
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

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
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
