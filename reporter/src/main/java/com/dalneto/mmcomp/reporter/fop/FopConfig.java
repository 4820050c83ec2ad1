/*
 * Loads the FOP user configuration from a fop_conf directory under the application home, setting
 * it as FOP's base directory, and skips the work when a marker attribute is already present in the
 * servlet context.
 */
package com.dalneto.mmcomp.reporter.fop;

import java.io.File;

import org.apache.fop.apps.Options;
import org.apache.fop.configuration.Configuration;
import org.obsara.servlet.SystemConfig;
import org.obsara.servlet.SystemContext;

public class FopConfig {
	private static void configure(){
		File fopDir = new File(SystemConfig.mmHomeFile(), "fop_conf");
		Configuration.put("baseDir", fopDir.getAbsolutePath());
		File userConfigFile = new File(fopDir, "userconfig.xml");
		try {
			new Options(userConfigFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void initializeFopConfig(){
		String attrName = "com.dalneto.mmcomp.reporter.fop.FopContext";
		String attrVal = (String) SystemContext.servletContext().getAttribute(attrName);
		if(attrVal == null){
			configure();
			// The marker is set even when configure failed, because configure only prints the
			// exception, so a broken configuration is not retried.
			SystemContext.servletContext().setAttribute(attrName, "*");
		}
	}
}
