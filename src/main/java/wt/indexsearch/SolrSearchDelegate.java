/*
 * Runs index searches against Solr and turns the responses into Group and Element objects.
 * performSearch sets the current user, builds query objects through SolrQueryHelper and runs each
 * one with executeQuery, which also records timing through methods loaded by reflection. When the
 * requested business types are exactly "wt.index.Indexable", only the first response is read and
 * each document becomes an element of the requested fetch fields. Otherwise the responses are
 * merged so that only ufids found by every query survive. The separate search method builds its
 * own IndexSearchInput and returns a map from class name to object ids. Every processing path
 * advances the search input's current offset by the documents it reads.
 */
package wt.indexsearch;

import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.client.solrj.SolrQuery;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.index.IndexConstants;
import wt.index.IndexingException;
import wt.index.SolrService;
import wt.index.SolrServiceLocator;
import wt.org.WTUser;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;

public class SolrSearchDelegate extends AbstractIndexSearchDelegate
        implements IndexSearchDelegate, Externalizable {
    private static final String RESOURCE = "wt.indexsearch.indexsearchResource";
    private static final String CLASSNAME = SolrSearchDelegate.class.getName();
    static final long serialVersionUID = 1l;
    /**
     * Tag written ahead of the superclass state by writeExternal and compared by readExternal; a
     * stream carrying any other value is rejected before any superclass field is read.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -7501896192143612156L;
	/**
	 * The same event name goes to both recordEvent calls in executeQuery, so the start and end
	 * records of one query pair up.
	 */
	private static final String solrQueryTime = "Solr Query";
    /**
     * These reflective handles are filled only by the static block below; executeQuery invokes
     * them as static methods with a null receiver.
     */
    private static Class performanceDataManager = null;
    private static Class track = null;
    private static Method recordEventStart = null;
    private static Method recordEventEnd = null;
    private static Method getTime = null;
    private static Method printTime = null;

    static{
         // The helpers are looked up by name at class load, so no compile-time link to them
         // exists. A missing class or method is logged, and every field after the failing step
         // keeps its null value; if the first forName fails, none of them is set.
         try{
        	 performanceDataManager = Class.forName("com.ptc.netmarkets.search.utils.PerformanceDataManager");
        	 recordEventStart = performanceDataManager.getMethod("recordEvent", new Class[] {String.class});
        	 recordEventEnd = performanceDataManager.getMethod("recordEvent", new Class[] {String.class, boolean.class});

        	 track = Class.forName("com.ptc.windchill.enterprise.search.common.Track");
             getTime = track.getMethod("getTime", new Class[] {});
             printTime = track.getMethod("printTime", new Class[] {String.class, long.class});

         } catch (java.lang.ClassNotFoundException ex) {
        	 indexLogger.error("class not found exception for performance logging classes");
         } catch (java.lang.NoSuchMethodException ex) {
        	 indexLogger.error("Method not found exception for performance logging classes");
         }
    }
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        ObjectOutput stream = out;
        // The tag must precede the superclass data because readExternal reads it first to decide
        // whether the rest can be read.
        stream.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(stream);
    }

    @Override
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        ObjectInput stream = input;
        long eUID = stream.readLong();
        // Only a matching tag lets the superclass read its fields; otherwise the stream is left
        // partly read and an InvalidClassException names both values.
        if (eUID == EXTERNALIZATION_VERSION_UID) {
            super.readExternal(stream);
        } else {
            throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible: stream classdesc externalizationVersionUID="
                            + eUID
                            + " local class externalizationVersionUID="
                            + EXTERNALIZATION_VERSION_UID);
        }
    }
    /**
     * Set up Solr queries
     * 
     * @throws WTException
     */
    private Object[] setUpQuery() throws WTException {
        // Returns an array of query objects; performSearch runs all of them, while search runs
        // only the first.
        return new SolrQueryHelper(getSolrService(), getSearchInput(),
                getCurrentUser(), getCoreNames()).setUpQuery();
    }
    /**
     * Determine shard/core on which the query has to be fired
     */
    private String getCoreNames() {
        // Joins the shard for each collection with commas, in list order: collections [a, b] give
        // "getShard(a),getShard(b)", while a null or empty list gives "".
        ArrayList coreNames = getSearchInput().getCollections();
        StringBuffer shards = new StringBuffer();
        if (coreNames != null && coreNames.size() > 0) {
            Iterator it = coreNames.iterator();
            int count = 0;
            while (it.hasNext()) {
                String s = it.next().toString();
                indexLogger.debug("Adding collection " + s);
                if (count++ > 0) {
                    shards.append(",");
                }
                shards.append(SolrServiceLocator.getShard(s));
            }
        }
        indexLogger.debug("shards/cores on which the query is fired = "
                + shards);
        return shards.toString();
    }
    private SolrService getSolrService() throws WTException {
        // Every result-access helper below looks up the "wblib" service again through this method
        // on each call.
        return SolrServiceLocator.getSolrService("wblib", false);
    }
    /**
     * Fetch search results from SolrDocumentList
     * 
     * @param query
     * @throws WTException
     */
    private Object getResults(Object query) throws WTException {
        // Despite the parameter name, callers pass the object returned by executeQuery, not the
        // SolrQuery.
        return getSolrService().getResults(query);
    }
    /**
     * Get total number of documents found
     * 
     * @param results
     * @return number of documents found
     * @throws WTException
     */
    private long getNumFound(Object results) throws WTException {
        return getSolrService().getNumFound(results);
    }
    private Object getSpellCheckResponse(Object query) throws WTException {
        return getSolrService().getSpellCheckResponse(query);
    }
    private List getSuggestionsFromSpellCheckResponse(Object response)
            throws WTException {
        return getSolrService()
                .getSuggestionsFromSpellCheckResponse(response);
    }
    private List<String> getSuggestions(Object suggestionObj)
            throws WTException {
        return getSolrService().getSuggestions(suggestionObj);
    }
    private String getToken(Object suggestionObj) throws WTException {
        return getSolrService().getToken(suggestionObj);
    }
    private Iterator getIteratorFromSdl(Object results) throws WTException {
        return getSolrService().getIteratorFromSdl(results);
    }
    private Map<String, Map<String, List<String>>> getHighlighting(Object query)
            throws WTException {
        return getSolrService().getHighlighting(query);
    }
    /**
     * Get value for requested field. A field is value is stored as an attribute
     * in Solr Document and value may be of type String, Date , Double, etc.
     * 
     * @param doc
     * @param fieldName
     * @return field value as stored in the document.
     * @throws WTException
     */
    private Object getFieldValue(Object doc, String fieldName)
            throws WTException {
        return getSolrService().getFieldValue(doc, fieldName);
    }
    /**
     * Run each query on the server
     * 
     * @param query
     * @throws Exception
     */
    private Object[] executeQueryList(Object[] query) throws Exception {
        // One slot per query, in the same order, so results[0] always belongs to queries[0]; an
        // exception from any query stops the loop and propagates.
        Object[] result = new Object[query.length];

        int count = 0;
        Object[] queryArray = query;
        int length = queryArray.length;
        for (int index = 0; index < length; index++) {
            Object aQuery = queryArray[index];
            result[count++] = executeQuery(aQuery);
        }
        return result;
    }
    private Object executeQuery(Object query) throws Exception {
        // The decoded query is written only at debug level; the encoding exception is ignored
        // because UTF-8 is always supported by Java and only logging depends on it.
        if (indexLogger.isDebugEnabled()) {
            try {
                indexLogger.debug(URLDecoder.decode(query.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        // getTime and recordEvent are static, hence the null receiver; startTime is handed to
        // printTime once the query returns.
        long startTime =(Long) getTime.invoke(null, new Object[0]);
        recordEventStart.invoke(null, new Object[] {solrQueryTime});
        SolrQuery q = (SolrQuery) query;
        StringBuffer collections = new StringBuffer();
        // Unlike getCoreNames, the raw collection names are joined here without shard lookup:
        // ["wblib", "x"] becomes "wblib,x".
        Iterator it = getSearchInput().getCollections().iterator();
        while (it.hasNext()) {
            collections.append((String) it.next());
            if (it.hasNext()) {
                collections.append(",");
            }
        }
        Object results = SolrServiceLocator.query(collections.toString(), query);
        // Closes the timing opened above; recordEventEnd receives the same event name plus true.
        printTime.invoke(null, new Object[] {"@@@ solrQueryTime", startTime});
        recordEventEnd.invoke(null, new Object[] {solrQueryTime, Boolean.valueOf(true)});
        return results;
    }
    /**
     * Process the results of one or more queries. With several queries only
     * the documents found by all of them are kept.
     * 
     * @param results
     * @param group
     * @throws WTException
     */
    private Group processQueryList(Object[] results, Group group) throws WTException {
        // With one query, its elements are added straight into the caller's group (or a new one
        // when group is null), and the ufid set is discarded.
        if (results.length == 1) {
            group = (Group) processQuery(results[0], group)[1];
        } else {
            // With several queries, each response is processed into its own fresh group, because
            // processQuery gets null, and only the first group is copied into the result.
            if (group == null) {
                group = new Group();
            }
            Group firstGroup = null;
            Set commonUfids = null;
            boolean maxDocsReached = false;
            Element spellCheckElement = null;
            boolean first = true;
            for (Object result : results) {
                Object[] processed = processQuery(result, null);
                Set ufids = (Set) processed[0];
                if (first) {
                    first = false;
                    firstGroup = (Group) processed[1];
                    // commonUfids is the first query's own set, narrowed in place by retainAll:
                    // sets {A,B,C}, {B,C,D} and {C,E} leave {C}.
                    commonUfids = ufids;
                    // Spell-check and maxDocsReached flags come only from the first query's group;
                    // later queries only narrow the ufid set.
                    spellCheckElement = firstGroup.getElementWithMetaValue("SpellCheck", "true");
                    if (firstGroup.getElementWithMetaValue("maxDocsReached", "true") != null) {
                        maxDocsReached = true;
                    }
                } else {
                    commonUfids.retainAll(ufids);
                }
            }
            if (spellCheckElement != null) {
                group.addElement(spellCheckElement);
            }
            Element statistics = new Element("STATISTICS");
            statistics.addMeta("maxDocsReached", String.valueOf(maxDocsReached));
            // The count is the size of the intersection, 1 in the example above, not the hits of
            // any single query.
            statistics.addMeta("indexEngineResultCount", Integer.valueOf(commonUfids.size()));
            group.addElement(statistics);
            // Copies the first group's elements whose ufid is in the intersection, keeping the
            // first group's order.
            Enumeration elements = firstGroup.getElements();
            while (elements.hasMoreElements()) {
                Element element = (Element) elements.nextElement();
                if (commonUfids.contains(element.getUfid())) {
                    group.addElement(element);
                }
            }
        }
        return group;
    }
    /**
     * Process result of executing a Solr query and add the resulting
     * documents, spelling suggestions, statistics and returned types to the
     * group.
     * 
     * @param query
     * @param group
     * @return array holding the set of ufids added and the group
     * @throws WTException
     */
    private Object[] processQuery(Object query, Group group) throws WTException {
        if (group == null) {
            group = new Group();
        }
        // A null response yields an empty ufid set and the group untouched, so the caller still
        // gets the two-slot array it expects.
        if (query == null) {
            return new Object[] {new HashSet(), group};
        }
        Object results = getResults(query);
        // The long hit count is narrowed to int by the cast.
        int numFound = (int) getNumFound(results);
        indexLogger.debug("Number of hits : " + numFound + " documents.");

        // Collects the class names of the referenced objects, later joined into the RETURNTYPES
        // element.
        Set types = new HashSet(); // set so no duplicates

        // spell check
        String queryString = getSearchInput().getSearchString();
        // Spell checking is skipped whenever the search string begins with "xml".
        if (!queryString.startsWith("xml")) {
            Object spellCheck = getSpellCheckResponse(query);
            if (spellCheck != null) {
                indexLogger.debug("\nChecking Spelling suggestions :");
                Iterator it = getSuggestionsFromSpellCheckResponse(spellCheck).iterator();
                Element spElement = new Element("SpellCheck");
                int suggestionCount = 0;
                // queryTerm is a running copy of the search string; each suggestion is applied to
                // the text left by earlier ones.
                String queryTerm = queryString;
                indexLogger.debug("queryTerm " + queryTerm + "\n");
                while (it.hasNext()) {
                    Object suggestion = it.next();
                    List suggestions = getSuggestions(suggestion);
                    if (suggestions != null && suggestions.size() > 0) {
                        Iterator it2 = suggestions.iterator();
                        while (it2.hasNext()) {
                            String suggestedValue = (String) it2.next();
                            String toReplace = getToken(suggestion);
                            indexLogger.debug("toReplace : " + toReplace
                                    + "  Added suggestion " + suggestedValue);
                            // Each token is replaced case-insensitively in the running query term,
                            // so later suggestions work on the text already changed by earlier
                            // ones. The token and suggestion are taken literally, so regex characters
                            // in them have no special meaning.
                            queryTerm = queryTerm.replaceAll("(?i)" + Pattern.quote(toReplace),
                                    Matcher.quoteReplacement(suggestedValue));
                            indexLogger.debug("After replacement " + queryTerm);
                            // Counts each replacement after which the running term differs from
                            // the original, ignoring case. For "Pamp blok" with pamp→pump then
                            // blok→block, the first step gives "pump blok" (count 1) and the
                            // second "pump block" (count 2); a suggestion that changes only case
                            // adds nothing.
                            if (!queryString.equalsIgnoreCase(queryTerm)) {
                                suggestionCount++;
                            }
                        }
                    }
                }
                // The suggest attribute and SpellCheck="true" meta are added only after a real
                // change, which processQueryList looks for; the suggestions meta and the element
                // itself are added whenever a spell-check response exists.
                if (suggestionCount > 0) {
                    spElement.addAtt(new Att("suggest", queryTerm));
                    spElement.addMeta("SpellCheck", "true");
                }
                spElement.addMeta("suggestions", "true");
                group.addElement(spElement);
                indexLogger.debug("Added  " + suggestionCount
                        + " spelling suggestions.");
            }
        }

        Element element = new Element("STATISTICS");
        // Compares the total hit count, not the number of documents processed, with
        // IndexSearchInput.MAX_DOCUMENTS.
        if (numFound >= IndexSearchInput.MAX_DOCUMENTS) {
            element.addMeta("maxDocsReached", "true");
        } else {
            element.addMeta("maxDocsReached", "false");
        }
        group.addElement(element);

        Iterator iter = getIteratorFromSdl(results);
        ReferenceFactory rf = new ReferenceFactory();
        // Holds only the ufids added during this call, so duplicate documents are merged only
        // within one response; the capacity is just a size hint.
        Set entrySet = new HashSet(group.getElementCount());
        int resultCount = 0;
        int c = 0;
        // Stops after getMaxDocs accepted or merged entries, or when the response runs out; c
        // grows only when an entry is added or merged, while resultCount grows for every document
        // read.
        while (c < getSearchInput().getMaxDocs() && iter.hasNext()) {
            Object doc = iter.next();
            resultCount++;
            String ufid = getField("ufid", doc);
            indexLogger.debug("Processing result document " + c + ": ufid "
                    + ufid);
            // Resolving the ufid to a reference may throw, which ends processing of this response.
            types.add(rf.getReference(ufid).getReferencedClass().getName());
            // A repeated ufid replaces the stored element with one merged by updateExistingEntry,
            // keeping the higher rank.
            if (entrySet.contains(ufid)) {
                group.addElementByUfid(updateExistingEntry(
                        group.getElementByUfid(ufid), doc, query));
                c++;
            } else {
                indexLogger.debug("Processing new entry for ufid " + ufid);
                Element newEntry = addNewEntry(ufid, doc, query);
                if (newEntry != null) {
                    group.addElement(newEntry);
                    entrySet.add(ufid);
                    c++;
                }
            }
        }

        // The offset grows by documents read, not elements kept: three documents with one
        // duplicate ufid add 3 to the offset but leave two elements.
        getSearchInput().incrementCurrentOffset(resultCount);
        // The STATISTICS element is already in the group; this meta is added to that same object.
        element.addMeta("indexEngineResultCount", Integer.valueOf(resultCount));

        // RETURNTYPES is always added; it gets the Types meta and a comma-joined "result"
        // attribute only when at least one document was read, e.g. {A, B} gives "A,B" in set
        // iteration order.
        Element retElement = new Element("RETURNTYPES");
        if (types != null && types.size() > 0) {
            retElement.addMeta("Types", "true");
            Iterator it1 = types.iterator();
            int typeCount = 0;
            StringBuffer typeNames = new StringBuffer();
            while (it1.hasNext()) {
                if (typeCount++ > 0) {
                    typeNames.append(',');
                }
                typeNames.append(it1.next().toString());
            }
            retElement.addAtt(new Att("result", typeNames.toString()));
        }
        group.addElement(retElement);
        // Slot 0 is the ufid set and slot 1 the group; processQueryList reads them in that order.
        return new Object[] {entrySet, group};
    }
    /**
     * Get teaser for the document from Solr Highlighting
     * 
     * @param query
     * @param docId
     * @throws WTException
     */
    private String getTeaser(Object query, String docId) throws WTException {
        String teaser = null;
        // Highlighting is keyed by document id, each value mapping field names to snippets; the
        // teaser is the first snippet of whichever field comes first in that map's iteration, and
        // null when the document has none.
        Map fieldsMap = (Map) getHighlighting(query).get(docId);
        if (fieldsMap != null && !fieldsMap.isEmpty()) {
            List values = new ArrayList(fieldsMap.values());
            List value = (List) values.get(0);
            if (value != null && !value.isEmpty()) {
                teaser = (String) value.get(0);
            }
        }
        return teaser;
    }
    /**
     * Builds, for search, a map from class name to an array of numeric ids, in response order,
     * reading at most getMaxDocs documents and advancing the offset by one per document.
     */
    private HashMap processQuery(Object query) throws WTException {
        HashMap types = new HashMap();
        Object results = getResults(query);
        int numFound = (int) getNumFound(results);

        indexLogger.debug("Result set contains " + numFound + " documents.");

        Iterator it1 = getIteratorFromSdl(results);
        HashMap hmap = new HashMap();
        ReferenceFactory rf = new ReferenceFactory();
        for (int c = 0; c < getSearchInput().getMaxDocs() && it1.hasNext(); c++) {
            Object doc = it1.next();
            getSearchInput().incrementCurrentOffset(1);
            String ufid = getField("ufid", doc);
            indexLogger.debug("Processing result document " + c + ": ufid "
                    + ufid);
            WTReference ref = rf.getReference(ufid);
            String typeStr = ref.getReferencedClass().getName();
            LinkedList list = new LinkedList();
            if (hmap.containsKey(typeStr)) {
                list = (LinkedList) hmap.get(typeStr);
                list.add(ref);
                hmap.put(typeStr, list);
            } else {
                list.add(ref);
                hmap.put(typeStr, list);
            }
        }
        for (Iterator i = hmap.entrySet().iterator(); i.hasNext();) {
            Map.Entry me = (Map.Entry) i.next();
            String entryType = (String) me.getKey();
            LinkedList refList = (LinkedList) me.getValue();
            WTReference[] refArr = (WTReference[]) refList
                    .toArray(new WTReference[refList.size()]);
            long longArr[] = new long[refArr.length];
            for (int k = 0; k < refArr.length; k++) {
                long id = 0L;
                WTReference ref = refArr[k];
                // ObjectReference contributes its object id and VersionReference its branch id;
                // any other reference kind is stored as 0. Two ObjectReference hits of class X
                // with ids 5 and 7 give X → [5, 7].
                if (ref instanceof ObjectReference) {
                    id = ((ObjectIdentifier) ref.getKey()).getId();
                } else if (ref instanceof VersionReference) {
                    id = ((VersionForeignKey) ref.getKey()).getBranchId();
                }
                longArr[k] = id;
                indexLogger.debug("Adding oid " + id + " for entryType "
                        + entryType);
            }
            types.put(entryType, longArr);
        }
        return types;
    }
    /**
     * Create a new entry for a document whose UFID has not been seen yet.
     * 
     * @param doc
     *            The document to be added
     * @param query
     *            The query
     * @return entry
     */
    private Element addNewEntry(String ufid, Object doc, Object query) throws WTException {
        // Fields missing from the document become "" through getField, so obid, class and rank are
        // always present; the teaser is added only when highlighting has one.
        Element entry = new Element();
        Att obid = new Att("obid", ufid);
        entry.addAtt(obid);
        entry.setUfid(ufid);
        // Get type
        Att classAtt = new Att("class", getField("businessType", doc));
        entry.addAtt(classAtt);

        Att score = new Att("rank", getField("score", doc));
        entry.addAtt(score);
        String teaserStr = getTeaser(query, getField("id", doc));
        if (teaserStr != null) {
            teaserStr = modifyTeaser(teaserStr);
            Att teaser = new Att("teaser", teaserStr);
            entry.addAtt(teaser);
        }

        // Each requested fetch field is added as a string attribute; a failure for one field is
        // logged and the remaining fields are still processed.
        List fetchFieldsList = getSearchInput().getFetchFieldsList();
        if (fetchFieldsList != null) {
            Iterator it = fetchFieldsList.iterator();

            while (it.hasNext()) {
                String fieldName = (String) it.next();
                try {
                    String fieldValue = getField(fieldName, doc);
                    indexLogger.debug("fieldValue for " + fieldName + " is "
                            + fieldValue);
                    Att fieldatt = new Att(fieldName, fieldValue);
                    entry.addAtt(fieldatt);
                } catch (Exception ae) {
                    indexLogger.error("Error: Unable to fetch field '", ae);
                }
            }
        }
        return entry;
    }
    /**
     * When looking at an entryList, there may be two entries that reference the
     * same UFID. In this case, choose the one with the largest rank. entry is
     * the existing entry found in the entry list, doc is the Solr doc that is
     * to be added to the entry; update the rank for the entry and then return
     * it
     * 
     * @param entry
     * @param doc
     * @param query
     * @return entry
     */
    private Element updateExistingEntry(Element entry, Object doc, Object query)
            throws WTException {
        // Rebuilds the entry attribute by attribute; any existing teaser is dropped from the copy
        // and re-added only inside the rank branch, so an entry without a rank attribute loses its
        // teaser.
        Element updatedEntry = new Element();
        Enumeration atts = entry.getAtts();
        while (atts.hasMoreElements()) {
            Att att = (Att) atts.nextElement();
            if (att.getName().equals("rank")) {
                // Check ranks
                String oldScore = att.getValue().toString();
                // Scores that do not parse count as 0, so an empty or missing score never beats a
                // parsed one.
                float oldRank = 0;

                try {
                    oldRank = Float.parseFloat(oldScore);
                } catch (NumberFormatException e) {
                }

                String currentScore = getField("score", doc);
                float currentRank = 0;

                try {
                    currentRank = Float.parseFloat(currentScore);
                } catch (NumberFormatException e) {
                }
                indexLogger.debug("updateExitingEntry docRank " + currentRank
                        + " maxRank " + oldRank);
                // Old rank 0.4 and new 0.9 take the new score and the new document's teaser; with
                // new 0.2 the old rank stays, with the old teaser unless it is empty, in which
                // case the new document's teaser is used. setValue changes the Att object shared
                // with the old entry.
                if (currentRank > oldRank) {
                    // Replace existing entry score with higher score
                    att.setValue(currentScore);
                    updatedEntry.addAtt(att);
                    String teaserStr = getTeaser(query, getField("id", doc));
                    if (teaserStr != null) {
                        Att teaser = new Att("teaser", modifyTeaser(teaserStr));
                        updatedEntry.addAtt(teaser);
                    }
                } else {
                    Att teaser = entry.getAtt("teaser");
                    if (teaser != null
                            && !teaser.getValue().toString().equals("")) {
                        updatedEntry.addAtt(teaser);
                        indexLogger
                                .debug("updateExitingEntry existing teaser OK adding "
                                        + teaser.getValue().toString());
                    } else {
                        // The teaser is empty, add a new one for this entry
                        String teaserStr = getTeaser(query, getField("id", doc));
                        if (teaserStr != null) {
                            Att teaserNew = new Att("teaser",
                                    modifyTeaser(teaserStr));
                            updatedEntry.addAtt(teaserNew);
                            indexLogger
                                    .debug("updateExitingEntry empty existing teaser adding "
                                            + teaserStr);
                        }
                    }
                    updatedEntry.addAtt(att);
                }
            } else if (!att.getName().equals("teaser")) {
                // All other attributes other than teaser
                updatedEntry.addAtt(att);
            }
        }
        // The ufid is copied so that addElementByUfid can replace the old element in the group.
        updatedEntry.setUfid(entry.getUfid());
        return updatedEntry;
    }
    /**
     * Any exception or null value becomes "", so callers never receive null; other values such as
     * numbers or dates are turned into text with toString.
     */
    private String getField(String fieldName, Object doc) {
        Object value = null;
        try {
            value = getFieldValue(doc, fieldName);
        } catch (Exception e) {
            value = "";
        }
        if (value == null) {
            value = "";
        }
        return value.toString();
    }
    /**
     * Search a query in the library and return the a Group object of relevant
     * documents as Element {@link com.infoengine.object.factory.Element}
     * 
     * @param group
     * @throws WTException
     */
    @Override
    protected Group performSearch(Group group) throws WTException {
        // resultGroup starts as the caller's group and is returned unchanged when a WTException is
        // absorbed below.
        Group resultGroup = group;
        try {
            long start = System.currentTimeMillis();
            setCurrentUser(getSearchInput().getCurrentUser());
            Object[] queries = setUpQuery();
            if (indexLogger.isDebugEnabled()) {
                indexLogger.debug("Solr Query : ");
                for (Object o : queries) {
                    indexLogger.debug(o);
                }
            }
            Object[] results = executeQueryList(queries);
            indexLogger.debug("Executed executeQuery in "
                    + (System.currentTimeMillis() - start));
            start = System.currentTimeMillis();
            // Only the first response is used in the fetch-attributes branch, and only when the
            // business types string equals "wt.index.Indexable" exactly.
            if (getSearchInput().getBusinessTypes().equals("wt.index.Indexable")) {
                resultGroup = processResultForFetchAttributes(results[0]);
            } else {
                resultGroup = processQueryList(results, group);
            }
            indexLogger.debug("Executed processQuery in "
                    + (System.currentTimeMillis() - start));
        } catch (IndexingException ex) {
            throw ex;
        } catch (WTException ex) {

            // With the enum constraint enabled, a too-many-boolean-clauses message adds a
            // STATISTICS element flagged overMaxBooleanClauses; with the constraint enabled and
            // any other message the group is returned as it stands; with it disabled the error is
            // wrapped as QUERY_FAILED.
            if (SolrQueryHelper.enableNameAttributeEnumConstraint()) {
                if (SolrQueryHelper.isTooManySorlBooleanClausesMsg(ex
                        .getMessage())) {
                    if (resultGroup == null) {
                        resultGroup = new Group();
                    }
                    Element element = new Element("STATISTICS");
                    element.addMeta("overMaxBooleanClauses", "true");
                    resultGroup.addElement(element);
                }
            } else { // throw exception
                indexLogger.error("Failed to query Solr: ", ex);
                throw new WTException(ex, new WTMessage(RESOURCE, indexsearchResource.QUERY_FAILED, null));
            }
        } catch (Exception ex) {
            // Any other failure, including an exception raised by the reflective timing calls, is
            // logged and wrapped as QUERY_FAILED with the cause kept.
            indexLogger.error("Failed to query Solr: ", ex);
            throw new WTException(ex, new WTMessage(RESOURCE, indexsearchResource.QUERY_FAILED, null));
        }
        return resultGroup;
    }
    @Override
    public HashMap search(String queryStr, Vector searchClasses,
            Vector libraries, Locale locale) throws WTException {
        // Builds a new IndexSearchInput and installs it with setSearchInput, replacing the
        // delegate's current input; the user comes from the session principal, and only the first
        // query is executed.
        HashMap map = new HashMap();
        IndexSearchInput input = new IndexSearchInput();
        try {
            input.setSearchString(queryStr);
            input.setBusinessTypes(getQueryTypes(searchClasses.elements()));
            input.setQueryLanguage(locale.getLanguage());
            String libString = getLibraries(libraries.elements());
            input.setCollections(libString);
            setCurrentUser((WTUser) SessionHelper.manager.getPrincipal());
            setSearchInput(input);

            Object[] queries = setUpQuery();
            Object results = executeQuery(queries[0]);
            map = processQuery(results);
        } catch (Exception ex) {
            indexLogger.error("Failed to query Solr: ", ex);
            // The thrown exception carries only the QUERY_FAILED message; the cause goes to the
            // log.
            throw new WTException(new WTMessage(RESOURCE, indexsearchResource.QUERY_FAILED, null));
        }
        return map;
    }
    /**
     * Determine the libraries on which the query has to be fired.
     * 
     * @param elements
     * @throws WTException
     */
    private static String getLibraries(Enumeration elements) throws WTException {
        // Keeps only libraries listed in FEDERATED_LIBRARIES, comma-joined in order, and falls
        // back to "wblib" when none are given or none match: ["x", "y"] with only "y" federated
        // gives "y".
        StringBuffer libs = new StringBuffer();
        if (elements != null && elements.hasMoreElements()) {
            int count = 0;
            while (elements.hasMoreElements()) {
                String library = (String) elements.nextElement();
                if (IndexConstants.FEDERATED_LIBRARIES.contains(library)) {
                    if (count++ > 0) {
                        libs.append(',');
                    }
                    libs.append(library);
                }
            }
            if (libs.length() > 0) {
                return libs.toString();
            }
            return "wblib";
        } else {
            return "wblib";
        }
    }
    /**
     * Join the requested business types into a comma separated list.
     * 
     * @param elements
     * @throws WTException
     */
    private StringBuffer getQueryTypes(Enumeration elements)
            throws WTException {
        // Joins every type, unfiltered: [A, B] gives "A,B", while a null or empty enumeration
        // gives an empty buffer.
        StringBuffer types = new StringBuffer();
        int count = 0;
        if (elements != null && elements.hasMoreElements()) {
            while (elements.hasMoreElements()) {
                if (count++ > 0) {
                    types.append(',');
                }
                types.append((String) elements.nextElement());
            }
        }
        indexLogger.debug("getQueryOptions returning " + types.toString());
        return types;
    }
    /**
     * Replaces teaser text containing white space characters to blank character
     * ' '.
     * 
     * @param teaserStr
     */
    private String modifyTeaser(String teaserStr) {
        // Each tab, newline, vertical tab, form feed or carriage return becomes one space, so
        // "\r\n" turns into two spaces; ordinary spaces are left alone.
        return teaserStr.replaceAll("[\\t\\n\\x0B\\f\\r]", " ");
    }
    /**
     * Process result of executing a Solr query and returns Group object
     * containing specified fetch attributes. Document to be processed and
     * attributes/field to be fetched from a document is specified using
     * {@link wt.indexsearch.IndexSearchInput}
     * 
     * @param results
     * @return Group with requested fetched attributes
     * @throws WTException
     */
    private Group processResultForFetchAttributes(Object results)
            throws WTException {
        // A null response gives an empty group. Here no getMaxDocs limit applies: every document
        // becomes an element of fetch fields only, with raw field values and no ufid, statistics
        // or teaser.
        Group group = new Group();
        if (results == null) {
            return group;
        }
        // The parameter is reassigned from the response to the document list that getResults
        // extracts from it.
        results = getResults(results);
        int numFound = (int) getNumFound(results);
        indexLogger.debug("Result set contains " + numFound + " documents.");

        Iterator it1 = getIteratorFromSdl(results);
        List fetchFieldsList = getSearchInput().getFetchFieldsList();

        // When no fetch fields are requested, the documents are not read, the offset is not
        // advanced and the group stays empty.
        if (fetchFieldsList != null) {
            while (it1.hasNext()) {
                Object doc = it1.next();
                getSearchInput().incrementCurrentOffset(1);
                Element elem = new Element();
                Iterator it = fetchFieldsList.iterator();
                while (it.hasNext()) {
                    String fieldName = (String) it.next();
                    try {
                        Object fieldValue = getFieldValue(doc, fieldName);
                        indexLogger.debug("fieldValue for " + fieldName + " is "
                                + fieldValue);
                        Att fieldatt = new Att(fieldName, fieldValue);
                        elem.addAtt(fieldatt);
                    } catch (Exception ae) {
                        indexLogger.error("Error: Unable to fetch field '", ae);
                    }
                }
                group.addElement(elem);
            }
        }
        return group;
    }
}
