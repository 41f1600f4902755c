/*
 * Lists a project's reports and builds the URL of an embeddable report graph. listReports fetches
 * JSON through the inherited performGet call and turns each entry into a GDResource, wrapping any
 * JSON failure in GoodDataException. The two findReportGraphURI overloads share one path: the
 * two-argument form passes null filters, and the three-argument form encodes the filters into a
 * query string and joins it with the project and report ids. No request is sent to build the URL.
 */
package com.welmeren.technology.jgooddata.internal.service;

import com.welmeren.technology.jgooddata.exception.GoodDataException;
import com.welmeren.technology.jgooddata.internal.util.GoodDataConstants;
import com.welmeren.technology.jgooddata.resources.GDResource;
import com.welmeren.technology.jgooddata.service.api.GDReportService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports related services implementation.
 */
public class GDReportServiceImpl extends AbstractGDService implements
        GDReportService {

    private static final Logger log = LoggerFactory
            .getLogger(GDReportServiceImpl.class);

    private String listReportsPath(String projectId) {
        return urlBuilder(GoodDataConstants.DATA_URL, "/", projectId, "/query/reports");
    }

    @Override
    public Collection<GDResource> listReports(String projectId)
            throws GoodDataException {
        try {
            // The reply must hold a query object with an entries array; a missing key raises
            // JSONException, which is caught below.
            JSONArray jsonReports = performGet("listReports",
                    listReportsPath(projectId)).getJSONObject("query")
                    .getJSONArray("entries");
            // Sized to the entry count, so the list keeps the server's order with one resource per
            // entry.
            Collection<GDResource> reports = new ArrayList<GDResource>(
                    jsonReports.length());
            for (int idx = 0; idx < jsonReports.length(); idx++) {
                reports.add(jsonToGDResource(jsonReports.getJSONObject(idx)));
            }
            return reports;
        } catch (JSONException e) {
            log.error("Failed to convert or get reports json object: {}",
                    e.getMessage());
            throw new GoodDataException(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welmeren.technology.jgooddata.service.api.GDReportService#findReportGraphURI
     * (java.lang.String, java.lang.String)
     */
    @Override
    public String findReportGraphURI(String projectId, String reportId) {
        return findReportGraphURI(projectId, reportId, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welmeren.technology.jgooddata.service.api.GDReportService#findReportGraphURI
     * (java.lang.String, java.lang.String, java.util.Map)
     */
    @Override
    public String findReportGraphURI(String projectId, String reportId,
            Map<String, String> filters) {
        // Stays empty when filters is null or empty, so the URL then has no query part.
        StringBuilder queryParams = new StringBuilder("");
        if (filters != null && !filters.isEmpty()) {
            queryParams.append("?");
            Iterator<Map.Entry<String, String>> iterator = filters.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                // Keys and values are form-encoded as UTF-8 and joined in the map's iteration
                // order; e.g. an insertion-ordered {region=EU, q=a b} gives ?region=EU&q=a+b.
                queryParams.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append("=")
                        .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
                // The ampersand goes only between pairs, never after the last one.
                if (iterator.hasNext()) {
                    queryParams.append("&");
                }
            }
        }
        // The query string sits before the fragment, and the fragment repeats the project id both
        // as the project path and inside the report path, ending with title=yes.
        String url = urlBuilder(GoodDataConstants.REPORT_WIDGET_PATH, queryParams.toString(),
                "#project=/gdc/projects/", projectId, "&report=/gdc/md/",
                projectId, "/obj/", reportId, "&title=yes");
        log.debug("Report URL: " + url);
        return url;
    }

}
