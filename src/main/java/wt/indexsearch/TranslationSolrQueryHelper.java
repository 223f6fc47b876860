package wt.indexsearch;

import java.util.List;
import java.util.Locale;

import wt.access.NotAuthorizedException;
import wt.inf.container.WTContainerException;
import wt.session.SessionHelper;
import wt.translate.LanguageSetLocales;
import wt.util.WTException;

/**
 * Provides Solr query helpers for handling translations
 */
public class TranslationSolrQueryHelper {

	private static final String UNDERSCORE = "_";

	private Locale clientLocale;

	public TranslationSolrQueryHelper() throws NotAuthorizedException, WTContainerException, WTException {
		initClientLocale();
	}

	protected void initClientLocale() throws WTException {
		clientLocale = processClientLocale();
	}

	/**
	 * Only the first session language preference is used; an empty or missing list falls back to
	 * Locale.ROOT before mapping to the target language locale.
	 */
	private Locale processClientLocale() throws NotAuthorizedException, WTContainerException, WTException {
		List clientLocaleList = SessionHelper.manager.getLanguagePreferenceLocales();
		Locale clientLocale = Locale.ROOT;

		if (clientLocaleList != null && clientLocaleList.size() > 0)
			clientLocale = (Locale) clientLocaleList.get(0);

		return LanguageSetLocales.getTargetLanguageLocale(clientLocale);
	}

	/**
	 * Sets the client locale directly, without looking up the session's language
	 * preferences.
	 * 
	 * @param clientLocale locale to use
	 */
	protected void setClientLocale(Locale clientLocale) {
		this.clientLocale = clientLocale;
	}

	/**
	 * Builds a Solr subquery for matching all translation fields of any non-Root
	 * Locale configured in the container
	 * 
	 * @param keywordSearch user-entered keywords
	 * @return Solr subquery for keywords
	 * @throws WTException
	 */
	public String buildKeywordLangSubQuery(String keywordSearch) throws WTException {
		AbstractTranslationKeywordQueryBuilder builder = getTranslationQueryBuilder(false);
		return builder.buildKeywordQuery(keywordSearch);
	}

	/**
	 * Both builders are created for the locale held at call time, so a later setClientLocale
	 * affects only builders made afterwards.
	 */
	protected AbstractTranslationKeywordQueryBuilder getTranslationQueryBuilder(boolean leadingWildCard) {
		AbstractTranslationKeywordQueryBuilder builder = null;

		if (leadingWildCard) {
			builder = new LeadingWildcardTranslationKeywordQueryBuilder(getClientLocale());
		} else {
			builder = new TranslationKeywordQueryBuilder(getClientLocale());
		}

		return builder;
	}

	/**
	 * Returns the client login Locale
	 * 
	 * @return the client locale
	 */
	public Locale getClientLocale() {
		return clientLocale;
	}

	/**
	 * Builds a Solr subquery for matching all translation fields of any non-Root
	 * Locale configured in the container supporting leading wildcards
	 * 
	 * @param keywordSearch user-entered keywords
	 * @return modified Solr subquery for keywords
	 * @throws WTException
	 */
	public String buildLeadingWildcardTranslationSubQuery(String keywordSearch) throws WTException {
		AbstractTranslationKeywordQueryBuilder builder = getTranslationQueryBuilder(true);
		return builder.buildKeywordQuery(keywordSearch);
	}

	/**
	 * Appends "_" plus the BCP 47 tag of the client locale, e.g. "title" with fr-CA becomes
	 * "title_fr-CA"; a root client locale leaves the field name unchanged.
	 */
	public String getTransQueryField(String inField) {
		if (!Locale.ROOT.equals(getClientLocale())) {
			inField += UNDERSCORE + getClientLocale().toLanguageTag();
		}

		return inField;
	}
}
