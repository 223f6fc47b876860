/*
 * Builds a search query string by joining one keyword term per field with OR, where subclasses
 * supply the field list. The client locale is stored for subclasses; the query building shown here
 * does not read it.
 */
package wt.indexsearch;

import java.util.List;
import java.util.Locale;

import wt.translate.LanguageSetServiceHelper;
import wt.util.WTException;

public abstract class AbstractTranslationKeywordQueryBuilder {
	protected Locale clientLocale;

	public AbstractTranslationKeywordQueryBuilder(Locale clientLocale)
	{
		this.clientLocale = clientLocale;
	}
	
	public Locale getClientLocale()
	{
		return clientLocale;
	}
	
	public void setClientLocale(Locale clientLocale)
	{
		this.clientLocale = clientLocale;
	}
	
	/**
	 * For fields a and b this yields term(a) + " OR " + term(b). An empty field list yields an
	 * empty string.
	 */
	public String buildKeywordQuery(String keyword) throws WTException
	{
		StringBuilder buffWhere = new StringBuilder();
		
		List<String> searchableKeywordFieldList = getKeywordFields();
		
		String OR = " OR ";
		boolean bNeedOR = false;
		for(String field: searchableKeywordFieldList)
		{
			String where = IndexSearchUtils.getQueryTerm(keyword, field);
			bNeedOR = appendOperator(bNeedOR, buffWhere, OR);
			buffWhere.append(where);
		}
		
		return buffWhere.toString();
	}
	
	protected abstract List<String> getKeywordFields() throws WTException;
	
	/**
	 * Appends the operator only from the second call on. The first call just sets the returned
	 * flag, so the caller must keep that result.
	 */
	private boolean appendOperator(boolean bNeedANDOperator, StringBuilder whereParm, String andOperator) {
		if (bNeedANDOperator) {
			whereParm.append(andOperator);
		} else {
			bNeedANDOperator = true;
		}
		return bNeedANDOperator;
	}
	
	protected List<Locale> getSourceLocaleList() throws WTException {
		return LanguageSetServiceHelper.getService().getSelectedSourceLanguages();
	}
}
