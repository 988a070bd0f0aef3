/*
 * Declares an empty class that holds no fields or methods.
 */
package com.soltatra.space.tools.config.res;

public class ConfigResourceUtil {
}
