package wt.indexsearch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import wt.org.WTUser;

public class IndexSearchInput implements Serializable {
	static final long serialVersionUID = 1;

	public static final int MAX_DOCUMENTS = 1000;

	private String searchString;
	private String businessTypes = "";
	private String queryLanguage;
	private ArrayList collections = new ArrayList();
	private WTUser currentUser;
	private List fetchFieldsList;
	private int maxDocs = MAX_DOCUMENTS;
	private int currentOffset;

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public String getBusinessTypes() {
		return businessTypes;
	}

	public void setBusinessTypes(CharSequence businessTypes) {
		this.businessTypes = businessTypes == null ? "" : businessTypes.toString();
	}

	public String getQueryLanguage() {
		return queryLanguage;
	}

	public void setQueryLanguage(String queryLanguage) {
		this.queryLanguage = queryLanguage;
	}

	public ArrayList getCollections() {
		return collections;
	}

	public void setCollections(String collections) {
		this.collections = new ArrayList();
		for (String collection : collections.split(",")) {
			if (collection.trim().length() > 0) {
				this.collections.add(collection.trim());
			}
		}
	}

	public WTUser getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(WTUser currentUser) {
		this.currentUser = currentUser;
	}

	public List getFetchFieldsList() {
		return fetchFieldsList;
	}

	public void setFetchFieldsList(List fetchFieldsList) {
		this.fetchFieldsList = fetchFieldsList;
	}

	public int getMaxDocs() {
		return maxDocs;
	}

	public void setMaxDocs(int maxDocs) {
		this.maxDocs = maxDocs;
	}

	public int getCurrentOffset() {
		return currentOffset;
	}

	public void incrementCurrentOffset(int count) {
		currentOffset += count;
	}
}
