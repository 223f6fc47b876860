package wt.index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SpellCheckResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

import wt.util.WTException;

public class SolrService {
	public Object getResults(Object response) throws WTException {
		return ((QueryResponse) response).getResults();
	}

	public long getNumFound(Object results) throws WTException {
		return results == null ? 0 : ((SolrDocumentList) results).getNumFound();
	}

	public Object getSpellCheckResponse(Object response) throws WTException {
		return ((QueryResponse) response).getSpellCheckResponse();
	}

	public List getSuggestionsFromSpellCheckResponse(Object spellCheckResponse) throws WTException {
		return ((SpellCheckResponse) spellCheckResponse).getSuggestions();
	}

	public List<String> getSuggestions(Object suggestion) throws WTException {
		return ((SpellCheckResponse.Suggestion) suggestion).getAlternatives();
	}

	public String getToken(Object suggestion) throws WTException {
		return ((SpellCheckResponse.Suggestion) suggestion).getToken();
	}

	public Iterator getIteratorFromSdl(Object results) throws WTException {
		return results == null ? new ArrayList().iterator() : ((SolrDocumentList) results).iterator();
	}

	public Map<String, Map<String, List<String>>> getHighlighting(Object response) throws WTException {
		Map<String, Map<String, List<String>>> highlighting = ((QueryResponse) response).getHighlighting();
		return highlighting == null ? new HashMap<String, Map<String, List<String>>>() : highlighting;
	}

	public Object getFieldValue(Object doc, String fieldName) throws WTException {
		return ((SolrDocument) doc).getFieldValue(fieldName);
	}
}
