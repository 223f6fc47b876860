package com.ptc.windchill.mx.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the site properties class of the site's management jar (`<wt.home>/bin/wmx.jar`), which
 * wt.method.WTAppserverContextListener loads to read the web application's wt.properties: properties over the given
 * defaults whose values may name other properties as $(name), resolved when read.
 */
public class Properties extends java.util.Properties {

	private static final Pattern REFERENCE = Pattern.compile("\\$\\(([^)]+)\\)");

	public Properties(java.util.Properties defaults) {
		super(defaults);
	}

	@Override
	public String getProperty(String key) {
		return resolve(super.getProperty(key), 0);
	}

	private String resolve(String value, int depth) {
		if (value == null || depth > 16 || value.indexOf("$(") < 0)
			return value;
		Matcher m = REFERENCE.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String replacement = super.getProperty(m.group(1));
			replacement = (replacement == null) ? m.group() : resolve(replacement, depth + 1);
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
