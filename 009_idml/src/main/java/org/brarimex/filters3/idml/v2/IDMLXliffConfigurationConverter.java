/*
 * Converts between a "name=value;" string and a Configuration for three options,
 * extractHiddenLayers, extractDeletedText and brExternal, mapping each to its "idml." key.
 */
package org.brarimex.filters3.idml.v2;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.xliff.XliffConfigurationConverter;

public class IDMLXliffConfigurationConverter implements XliffConfigurationConverter {

	public Configuration createConfigurationObject(String xliffconfig) {
		Configuration config = new BaseConfiguration();

		// For example, "extractHiddenLayers=true;brExternal=false" sets two properties, stored as
		// the strings "true" and "false". Unknown names are skipped, and each known name must be
		// followed by "=value" because pair[1] is read.
		String args[] = xliffconfig.split(";");
		for (int i = 0, max = args.length; i < max; i++) {
			String parg = args[i];

			String pair[] = parg.split("=");

			if (pair[0].equals("extractHiddenLayers")) {
				config.setProperty("idml.extractHiddenLayers", pair[1]);
			}
			else if (pair[0].equals("extractDeletedText")) {
				config.setProperty("idml.extractDeletedText", pair[1]);
			}
			else if (pair[0].equals("brExternal")) {
				config.setProperty("idml.br.set.external", pair[1]);
			}
		}

		return config;
	}

	public String createConfigurationString(Configuration config) {
		StringBuffer buf = new StringBuffer();

		// A null default makes absent keys return null, so they are left out. The entries come in
		// a fixed order and each ends with ';', for example
		// "extractHiddenLayers=true;brExternal=false;", which createConfigurationObject reads
		// back.
		Boolean flag = config.getBoolean("idml.extractHiddenLayers", null);
		if (flag != null) {
			buf.append("extractHiddenLayers").append('=').append(flag).append(';');
		}

		flag = config.getBoolean("idml.extractDeletedText", null);
		if (flag != null) {
			buf.append("extractDeletedText").append('=').append(flag).append(';');
		}

		flag = config.getBoolean("idml.br.set.external", null);
		if (flag != null) {
			buf.append("brExternal").append('=').append(flag).append(';');
		}

		return buf.toString();
	}
}
