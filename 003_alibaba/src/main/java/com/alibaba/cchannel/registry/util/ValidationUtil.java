/*
 * Checks resource names, versions and method names against anchored patterns; because each pattern
 * is anchored at both ends, find behaves like a whole-string match.
 */
package com.alibaba.cchannel.registry.util;

import java.util.regex.Pattern;

public abstract class ValidationUtil {

	private static final String resourceNameRegex = "^[A-Za-z0-9_]+?$";

	/**
	 * Accepts segments separated by dots, for example 1.0.2 and v2, but rejects 1..2 and 1.
	 * because every segment needs one or more characters.
	 */
	private static final String versionRegex = "^([a-zA-Z0-9]+\\.)*?([a-zA-Z0-9]+)$";

	/**
	 * A method name must start with a letter or underscore, so get2 passes and 2get fails.
	 */
	private static final String methodRegex = "^[A-Za-z_]+[a-zA-Z0-9_]*$";

	private static final Pattern VERSION_PATTERN = Pattern
	.compile(versionRegex);

	private static final Pattern RESOURCE_NAME_PATTERN = Pattern
			.compile(resourceNameRegex);

	private static final Pattern METHOD_PATTERN = Pattern.compile(
			methodRegex);

	public static boolean validateResourceName(String resourceName) {
		return RESOURCE_NAME_PATTERN.matcher(resourceName).find();
	}

	public static boolean validateVersion(String version) {
		return VERSION_PATTERN.matcher(version).find();
	}

	public static boolean validateMethod(String method) {
		return METHOD_PATTERN.matcher(method).find();
	}
	/**
	 * 验证Resource
	 */
	public static boolean validateResource() {
		return false;
	}

}
