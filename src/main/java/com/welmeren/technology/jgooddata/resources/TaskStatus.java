/*
 * States that GDDataService.getTaskStatus reports for an asynchronous task.
 */
package com.welmeren.technology.jgooddata.resources;

public enum TaskStatus {

	OK,

	ERROR,

	WARNING,

	RUNNING,

	PREPARED
}
