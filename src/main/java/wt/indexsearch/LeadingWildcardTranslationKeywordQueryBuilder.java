/*
 * Picks the single keyword field for leading-wildcard translation searches. getKeywordFields
 * returns the master field for Locale.ROOT and otherwise the field of the client locale, built as
 * "<language tag>_translatedLeadingWildcard".
 */
package wt.indexsearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import wt.util.WTException;

public class LeadingWildcardTranslationKeywordQueryBuilder extends AbstractTranslationKeywordQueryBuilder {
	public static final String LEADING_WILDCARD_MASTER_FIELD = "translatedLeadingWildcard_master";

	public LeadingWildcardTranslationKeywordQueryBuilder(Locale locale) {
		super(locale);
	}

	protected List<String> getKeywordFields() throws WTException {
		List returnFields = new ArrayList();
		if (Locale.ROOT.equals(this.clientLocale)) {
			returnFields.add(getKeywordsMasterFieldName());
		} else {
			returnFields.add(getKeywordsTranslationField(getClientLocale()));
		}
		return returnFields;
	}

	protected String getKeywordsMasterFieldName() {
		return "master_translatedLeadingWildcard";
	}

	protected String getKeywordsTranslationField(Locale locale) {
		// Locale.GERMANY has the tag "de-DE", which gives "de-DE_translatedLeadingWildcard".
		return locale.toLanguageTag() + "_" + "translatedLeadingWildcard";
	}
}
