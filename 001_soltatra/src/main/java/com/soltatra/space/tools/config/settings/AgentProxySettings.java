/*
 * Holds the system property names for an agent proxy's host and port, plus a default port.
 */
package com.soltatra.space.tools.config.settings;

public class AgentProxySettings {
	public static final String TW_PROXY_HOST_PROP = "tw.proxy.host";
	public static final String TW_PROXY_PORT_PROP = "tw.proxy.port";
	public static final int    DEFAULT_PROXY_PORT = 1080;
}
