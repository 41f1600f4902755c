/*
 * Contract for listing a project's reports and resolving a URI for a report's graph.
 */
package com.welmeren.technology.jgooddata.service.api;

import com.welmeren.technology.jgooddata.exception.GoodDataException;
import com.welmeren.technology.jgooddata.resources.GDResource;

import java.util.Collection;
import java.util.Map;

public interface GDReportService {

	public Collection<GDResource> listReports(String projectId) throws GoodDataException;

	public String findReportGraphURI(String projectId, String reportId);

	/**
	 * Same lookup, narrowed by filters given as name-value pairs.
	 */
	public String findReportGraphURI(String projectId, String reportId, Map<String, String> filters);

}
