/**
 * Marks the whole legacy channel security package as deprecated.
 */
@Deprecated
package com.soltatra.kernel.ext.security.channel.legacy;
