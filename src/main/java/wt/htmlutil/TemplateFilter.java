package wt.htmlutil;

import java.io.File;
import java.io.FilenameFilter;

public class TemplateFilter implements FilenameFilter {
	private static final String[] EXTENSIONS = {".html", ".htm", ".js"};

	public boolean accept(File dir, String name) {
		String lower = name.toLowerCase();
		for (int i = 0; i < EXTENSIONS.length; i++)
			if (lower.endsWith(EXTENSIONS[i])) return true;
		return false;
	}
}
