/*
 * Hands out one shared instance of each of the four service implementations, creating each lazily
 * on its first request and returning that same object afterwards; GDServiceImpl reaches every
 * backend call through these getters, so any state held in an implementation is shared by all its
 * callers.
 */
package com.welmeren.technology.jgooddata.internal.service;

import com.welmeren.technology.jgooddata.service.api.GDDataService;
import com.welmeren.technology.jgooddata.service.api.GDProjectService;
import com.welmeren.technology.jgooddata.service.api.GDReportService;
import com.welmeren.technology.jgooddata.service.api.GDUserService;

public class GDServiceFactory {

    /**
     * Each field stays null until its getter first runs; volatile makes a written instance visible
     * to other threads.
     */
    private static volatile GDUserService userService;
    private static volatile GDProjectService projectService;
    private static volatile GDDataService dataService;
    private static volatile GDReportService reportService;

    /**
     * @return the {@link GDUserService} implementation instance
     */
    public static GDUserService getUserService() {
        // The null check creates the instance only the first time; later calls skip creation.
        if (userService == null) {
            userService = new GDUserServiceImpl();
        }
        return userService;
    }

    /**
     * @return the {@link GDProjectService} implementation instance
     */
    public static GDProjectService getProjectService() {
        if (projectService == null) {
            projectService = new GDProjectServiceImpl();
        }
        return projectService;
    }

    /**
     * @return the {@link GDDataService} implementation instance
     */
    public static GDDataService getDataService() {
        if (dataService == null) {
            dataService = new GDDataServiceImpl();
        }
        return dataService;
    }

    /**
     * @return the {@link GDReportService} implementation instance
     */
    public static GDReportService getReportService() {
        if (reportService == null) {
            reportService = new GDReportServiceImpl();
        }
        return reportService;
    }

}
