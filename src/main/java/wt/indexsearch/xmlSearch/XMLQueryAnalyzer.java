/*
 * Turns a compact path-style query such as xml:book:title(Java) into Solr query strings over the
 * fields ancestors, tagName, tagContent, attributeNames and <name>_xattr. generateSubQueries scans
 * the text one character at a time, collecting a tag name, a bracketed content and an @/#
 * attribute run, and calls generateSolrQuery whenever a clause is complete; each query built is
 * appended to the shared solrQueries list. getSolrQueries replaces that list before scanning, so
 * its result holds the queries of one input only.
 */
package wt.indexsearch.xmlSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XMLQueryAnalyzer {

	/**
	 * Replaced on every getSolrQueries call; a direct generateSubQueries call appends to whatever
	 * list the previous call left here.
	 */
	private List<String> solrQueries = new ArrayList<String>();

	public void generateSubQueries(String xmlQuery) throws XMLQueryParseException {
		char[] chars = xmlQuery.toCharArray();

		// Each closed tag name is added here followed by a space; before use it is trimmed and
		// spaces become AND, so "book chapter " turns into "book AND chapter".
		String ancestorString = "";
		String tagName = "";
		String tagContent = "";
		String attrString = "";

		/**
		 * Flag to enable/disable xml: tag checking. This will be disabled once the
		 * xml tag has been skipped
		 */
		boolean xmlTagCheck = true;

		/** Flag to generate queries */
		boolean generateQuery = true;

		/** Position of each character */
		int charPosition = 0;

		for (; charPosition < chars.length; charPosition++) {
			char characterEqivelent = chars[charPosition];

			switch (characterEqivelent) {
			// A colon closes the current tag. Each colon tests for a tag named xml, ignoring case
			// and surrounding blanks, until one has been skipped; the skipped name adds only a
			// blank to the ancestors, which trim removes.
			case ':':
				/** If the tag is 'xml' ignore it */
				if (xmlTagCheck && tagName.trim().equalsIgnoreCase("xml")) {
					tagName = "";
					xmlTagCheck = false;
				} else if (generateQuery && !tagContent.isEmpty()) {
					/** Generate Solr query */
					generateSolrQuery(ancestorString.trim().replaceAll(" ", " AND "), attrString, tagName,
							tagContent);
				}

				// An inner tag yields a query only if it had content. Either way it becomes an
				// ancestor of everything after it, and generateQuery is switched back on after an
				// attribute run turned it off.
				String ancestorStringTmp = tagName + " ";
				ancestorString += ancestorStringTmp;

				tagName = "";
				tagContent = "";
				generateQuery = true;
				break;
			// Everything up to the first ')' becomes the tag content, without the brackets;
			// reaching the end first throws.
			case '(':
				++charPosition;

				if (charPosition == chars.length)
					throw new XMLQueryParseException("Closing bracket is missing in the query");

				characterEqivelent = chars[charPosition];
				for (; characterEqivelent != ')';) {
					tagContent += characterEqivelent;

					++charPosition;

					/** If the string length has been reached */
					if (charPosition == chars.length)
						throw new XMLQueryParseException("Closing bracket is missing in the query");

					characterEqivelent = chars[charPosition];
				}
				break;
			// The run, including its leading @ or #, is copied up to the next ':' or the end.
			// Stepping back one position lets the outer loop still handle that ':', and at the end
			// of input it makes the loop exit normally.
			case '@':
			case '#':
				for (; characterEqivelent != ':';) {
					attrString += characterEqivelent;

					++charPosition;

					if (charPosition == chars.length)
						break;

					characterEqivelent = chars[charPosition];
				}

				--charPosition;

				/** Generate Solr query */
				generateSolrQuery(ancestorString.trim().replaceAll(" ", " AND "), attrString, tagName,
						tagContent);

				// This tag's query was just built with its attributes, so the next ':' or the end
				// of input must not build it again.
				generateQuery = false;
				attrString = "";
				break;
			default:
				tagName += characterEqivelent;
				break;
			}
		}

		// The last tag is emitted even with empty content. Example: xml:book:title(Java) gives
		// ancestors:(book) AND tagName:(title) AND tagContent:(Java).
		if (generateQuery) {
			/** Generate Solr query */
			generateSolrQuery(ancestorString.trim().replaceAll(" ", " AND "), attrString, tagName,
					tagContent);
		}
	}

	public List<String> getSolrQueries(String xmlQuery) throws XMLQueryParseException {
		solrQueries = new ArrayList<String>();
		generateSubQueries(xmlQuery);

		return solrQueries;
	}

	private void generateSolrQuery(String ancestorString, String attrString, String tagName, String tagContent)
			throws XMLQueryParseException {
		String solrQuery = "";

		if (!ancestorString.isEmpty())
			solrQuery += "ancestors" + ":" + "(" + ancestorString + ")";

		if (!tagName.isEmpty()) {
			if (!solrQuery.isEmpty())
				solrQuery += " AND ";

			solrQuery += "tagName" + ":" + "(" + tagName + ")";
		}

		if (!tagContent.isEmpty()) {
			if (!solrQuery.isEmpty())
				solrQuery += " AND ";

			solrQuery += "tagContent" + ":" + "(" + tagContent + ")";
		}

		if (!attrString.isEmpty()) {
			/** Get attribute names and values */
			Map<String, String> attrValue = getAttrValue(attrString, new HashMap<String, String>());

			if (!solrQuery.isEmpty())
				solrQuery += " AND ";

			solrQuery += "attributeNames" + ":" + "(" + attrValue.get("attributeNames") + ")";

			attrValue.remove("attributeNames");

			// The remaining entries map an attribute name to its content and come out in HashMap
			// order; an attribute without bracketed content appears only in attributeNames.
			Set<Map.Entry<String, String>> attrEntrySet = attrValue.entrySet();

			for (Map.Entry<String, String> attr : attrEntrySet) {
				if (!attr.getValue().isEmpty()) {
					if (!solrQuery.isEmpty())
						solrQuery += " AND ";

					/** Append _xattr */
					String key = attr.getKey() + "_xattr";

					solrQuery += key + ":" + "(" + attr.getValue() + ")";
				}
			}
		}

		addToQueryList(solrQuery);
	}

	private void addToQueryList(String solrQuery) {
		solrQueries.add(solrQuery);
	}

	private Map<String, String> getAttrValue(String attrString, Map<String, String> attrValue)
			throws XMLQueryParseException {
		char[] chars = attrString.toCharArray();

		String attrName = "";
		String attrContent = "";
		String attrNames = "";

		for (int charEqivelentPostition = 0; charEqivelentPostition < chars.length; charEqivelentPostition++) {
			char character = chars[charEqivelentPostition];

			if (character == '@') {
				if (!attrName.isEmpty()) {
					attrNames += attrName + " " + " AND " + " ";

					/** Populate map with attribute names */
					attrValue.put("attributeNames", attrNames);

					/** Populate map with attribute name and content */
					attrValue.put(attrName, attrContent);
				}

				attrName = "";
				attrContent = "";
			} else if (character == '(') {
				++charEqivelentPostition;

				if (charEqivelentPostition == attrString.length())
					throw new XMLQueryParseException("Closing bracket is missing in the query");

				char characterEq = chars[charEqivelentPostition];
				for (; characterEq != ')';) {
					attrContent += characterEq;

					++charEqivelentPostition;

					if (charEqivelentPostition == attrString.length())
						throw new XMLQueryParseException("Closing bracket is missing in the query");

					characterEq = chars[charEqivelentPostition];
				}
			} else {
				attrName += character;
			}
		}

		if (!attrName.isEmpty()) {
			/** Populate map with attribute names */
			attrValue.put("attributeNames", attrNames + attrName);

			/** Populate map with attribute name and content */
			attrValue.put(attrName, attrContent);
		}

		return attrValue;
	}
}
