package com.brinotro.diandian.task;

/**
 * Holds a numeric status code and an optional message, null by default.
 */
public final class TaskResult {

	public int statusCode;
	public String message = null;
}
