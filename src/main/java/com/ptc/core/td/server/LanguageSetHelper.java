package com.ptc.core.td.server;

import java.util.List;
import java.util.Locale;

import wt.translate.LanguageSetEntry;
import wt.translate.LanguageSetServiceHelper;
import wt.util.WTException;

public final class LanguageSetHelper {

	private static final LanguageSetHelper INSTANCE = new LanguageSetHelper();

	private LanguageSetHelper() {
	}

	public static LanguageSetHelper getInstance() {
		return INSTANCE;
	}

	public boolean isSelectableSourceLanguageSetEntry(String language) throws WTException {
		String tag = LanguageSetEntry.getInstance().validateInternalName(language).getCanonicalLanguageTag();
		if (tag == null)
			return false;
		List<Locale> sources = LanguageSetServiceHelper.getService().getSelectedSourceLanguages();
		if (sources != null)
			for (Locale source : sources)
				if (tag.equalsIgnoreCase(source.toLanguageTag()))
					return true;
		return false;
	}
}
