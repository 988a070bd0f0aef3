/*
 * Reuses the inherited load and commit flow, pointing it at the server properties file, server
 * conf template resource and server output conf path.
 */
package com.soltatra.space.tools.config.editors;

import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.File;

public class ServerConfEditor extends Version7Editor {
	
	@Override
	public File getPropFile() {
		return ConfFileUtil.getFile("${tw.home}/data/config/server.properties");
	}
	
	@Override
	protected String getInputConfRes() {
		return "server.conf";
	}
	
	@Override
	protected String getOutputConfFileName() {
		return "${tw.home}/bin/server.conf";
	}
	
}
