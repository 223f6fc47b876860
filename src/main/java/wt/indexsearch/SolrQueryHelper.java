package wt.indexsearch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.params.ShardParams;

import wt.enterprise.NameAttributeEnumerationHelper;
import wt.indexsearch.xmlSearch.XMLQueryAnalyzer;
import wt.indexsearch.xmlSearch.XMLQueryParseException;
import wt.index.SolrService;
import wt.org.WTUser;
import wt.util.WTException;

public class SolrQueryHelper {
	private static final String INDEXABLE = "wt.index.Indexable";
	private static final String[] RESULT_FIELDS = { "id", "ufid", "businessType", "score" };

	private final IndexSearchInput input;
	private final String coreNames;

	public SolrQueryHelper(SolrService service, IndexSearchInput input, WTUser user, String coreNames) {
		this.input = input;
		this.coreNames = coreNames;
	}

	public Object[] setUpQuery() throws WTException {
		String searchString = input.getSearchString().trim();
		List<String> queryStrings = new ArrayList<String>();
		boolean scoped = IndexSearchUtils.isScopedSearch(searchString);
		if (scoped) {
			try {
				queryStrings.addAll(new XMLQueryAnalyzer().getSolrQueries(searchString));
			} catch (XMLQueryParseException e) {
				throw new WTException(e);
			}
		} else {
			queryStrings.add(buildKeywordQuery(searchString));
		}
		Object[] queries = new Object[queryStrings.size()];
		for (int i = 0; i < queries.length; i++) {
			queries[i] = newQuery(queryStrings.get(i), !scoped);
		}
		return queries;
	}

	private String buildKeywordQuery(String searchString) throws WTException {
		if (searchString.indexOf('=') != -1) {
			String field = (String) IndexSearchUtils.determineQueryType(searchString, IndexSearchUtils.SEARCH_SIMPLE).get(0);
			if (!"none".equals(field)) {
				return IndexSearchUtils.getSolrCriteriaFromKeyword(searchString, field);
			}
		}
		String keyword = IndexSearchUtils.escapeLuceneChars(IndexSearchUtils.removeLooseWildcard(searchString));
		String query = "(" + IndexSearchUtils.buildQueryTerm(keyword, " AND ") + ")";
		String translations = new TranslationSolrQueryHelper().buildKeywordLangSubQuery(keyword);
		return translations.isEmpty() ? query : query + " OR " + translations;
	}

	private SolrQuery newQuery(String queryString, boolean spellCheck) {
		SolrQuery query = new SolrQuery(queryString);
		String types = input.getBusinessTypes();
		if (types != null && types.length() > 0 && !INDEXABLE.equals(types)) {
			StringBuilder filter = new StringBuilder("businessType:(");
			String[] typeNames = types.split(",");
			for (int i = 0; i < typeNames.length; i++) {
				if (i > 0) {
					filter.append(" OR ");
				}
				filter.append('"').append(typeNames[i].trim()).append('"');
			}
			query.addFilterQuery(filter.append(')').toString());
		}
		query.setStart(input.getCurrentOffset());
		query.setRows(input.getMaxDocs());
		query.setFields(RESULT_FIELDS);
		List fetchFields = input.getFetchFieldsList();
		if (fetchFields != null) {
			for (Iterator it = fetchFields.iterator(); it.hasNext();) {
				query.addField((String) it.next());
			}
		}
		query.setHighlight(true);
		if (spellCheck) {
			query.set("spellcheck", true);
		}
		if (coreNames != null && coreNames.indexOf(',') != -1) {
			query.set(ShardParams.SHARDS, coreNames);
		}
		return query;
	}

	public static boolean enableNameAttributeEnumConstraint() {
		return NameAttributeEnumerationHelper.NAME_ATTR_HAS_ENUM_CONSTRAINT_ENABLED;
	}

	public static boolean isTooManySorlBooleanClausesMsg(String message) {
		return message != null
				&& (message.contains("maxClauseCount") || message.toLowerCase().contains("too many boolean clauses"));
	}
}
