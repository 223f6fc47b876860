/*
 * Loads the indexing configuration once, in the static initializer, from the local WTProperties
 * into public static fields that the rest of the indexing code reads, and adds small helpers built
 * on those fields. The initializer first resolves the configured cores. Only inside a method
 * server does it ask each core's manager whether that core is enabled, and indexing counts as
 * enabled when any core reports true. Search and classification core subsets are then taken from
 * that core list and must not overlap; the indexing languages and retry settings are always set,
 * while the remaining settings are read only when indexing is enabled. The helpers filter indexer
 * names against the core list, decide whether a content item gets indexed, strip ignored types
 * from a collection, and delete IndexStatus rows.
 */
package wt.index;

import com.ptc.core.meta.common.IdentifierFactory;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.fc.PersistenceServerHelper;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.pom.DBProperties;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.LogicalOperator;
import wt.query.SearchCondition;
import wt.services.ServiceProviderHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * The class IndexConstants will initialize all configuration properties used by
 * the indexing functionality. Indexing is enabled when at least one core listed
 * in the wt.index.federatedLibraries property is enabled.
 */
public class IndexConstants {

	public static boolean VERBOSE_EXECUTION = false; // logs system performance
	public static boolean VERBOSE_SOLR_PERFORMANCE = false; // Logs Solr Performance

	// Enables a logging a separate from Method Servers
	public static String LOG_FILE = null;
    /**
     * These logging settings are read only when indexing is enabled; otherwise they keep these
     * defaults.
     */
    public static boolean APPEND_LOG = false;
    public static boolean LOG_ENABLED = false;

    // Statuses for the index processes
	public static final String SUCCESS_STATUS = "Success";
	public static final String FAILURE_STATUS = "Failure";

	/**
	 * When true, includeContentItem also rejects files whose format extension is listed in
	 * wt.index.filterFileTypes.
	 */
	public static boolean CHECK_DOC_TYPES = false;
	/**
	 * Replaced by DBProperties.LOB_CHUNK_SIZE when indexing is enabled.
	 */
	public static int DATABASE_CHUNK_SIZE = 32000;
	/**
	 * Zero or a negative value, such as this default, disables the size limit in
	 * includeContentItem.
	 */
	public static int MAX_DOCUMENT_SIZE = -1;
	public static int BULK_INDEX_SIZE = 1000;
	public static boolean INDEX_ENABLED = false;
	/**
	 * Both retry settings are blank finals assigned in the static initializer whether or not
	 * indexing is enabled, defaulting to 3 and 5 * 60 = 300.
	 */
	public static final int INDEX_RETRY_COUNT;
	public static final int INDEX_RETRY_WAIT_TIME;

	/**
	 * This list and the exclude lists below stay null unless indexing is enabled and their
	 * property holds at least one token, so readers need a null check.
	 */
	public static ArrayList<String> INDEX_FIELDS;
	public static boolean INDEX_IBAS;
	public static boolean CHECK_INDEXING_RULES_BEFORE_QUEUE = false;
	public static boolean INDEX_WORKING_COPY = false;
	/**
	 * Holds lower-cased entries so includeContentItem can compare lower-cased extensions; entries
	 * are not trimmed, so a space after a comma stays part of the next type.
	 */
	private static Set<String> FILTER_FILE_TYPES = new HashSet();
	public static ArrayList<String> EXCLUDE_ATTRIBUTES;
	public static ArrayList<String> EXCLUDE_PROPERTIES;
	public static ArrayList<String> FEDERATED_LIBRARIES;
	public static ArrayList<String> CHARACTER_NORMALIZATION;

	public static String INDEX_HOST;
	//Get the Index Host queue names
	public static String indexQueueNamesList;
	public static String bulkIndexQueueNamesList;
	public static String bulkIndexContentQueueNamesList;

	// Optional parameter to only index content in a specific language
	public static String INDEXING_LANGUAGE;
	/**
	 * After initialization this is non-null and contains INDEXING_LANGUAGE, as setIndexingLanguage
	 * ensures.
	 */
	public static List<String> INDEXING_LANGUAGE_LIST;

	// Optional parameter to determine the kind of ranking function used
	// during a search
	public static boolean INCLUDE_RANK_CRITERIA;

	/**
	 * Package-private; read from wt.index.useQueue (default true) only when indexing is enabled,
	 * otherwise it keeps Java's default false.
	 */
	static boolean USE_QUEUE;

	// Setting to configure http timeout of Solr client
	public static int SOLR_HTTP_TIMEOUT = 600;

	private static final String CLASSNAME = IndexConstants.class.getName();
	private static Logger indexLogger = LogR.getLogger(CLASSNAME);
	/**
	 * Resolved once, during class initialization, from ServiceProviderHelper with the "logical"
	 * selector.
	 */
	public static final IdentifierFactory IDENTIFIER_FACTORY = (IdentifierFactory) ServiceProviderHelper
			.getService(IdentifierFactory.class, "logical");

	public static boolean INDEX_AND_SEARCH_META_DATA_ONLY = false;

	public static final String PTC_CONTENT_OBID = "PTC_CONTENT_OBID";

	public static int MAX_BOOLEAN_CLAUSES = 1024;

	/**
	 * FILE_CHUNK_SIZE and MAX_CONTENT_SIZE default to 1048576 (1024 * 1024) when indexing is
	 * enabled and stay 0 otherwise.
	 */
	public static int FILE_CHUNK_SIZE;

	/** Maximum length of content stored in Solr index **/
	public static int MAX_CONTENT_SIZE;
	/**
	 * Filled from wt.index.ignoreTypesList, default wt.folder.SubFolder, only when indexing is
	 * enabled; while null, filterIgnoredTypes removes nothing.
	 */
	public static String[] IGNORE_TYPE_LIST = null;

	public static String DEFAULT_CORE = "wblib";
	
	/**
	 * Keys are compared ignoring case, so "WBLIB" and "wblib" in the property become one entry
	 * that keeps the first spelling and the last status, and keySet iterates in case-insensitive
	 * alphabetical order.
	 */
	private static Map<String, Boolean> indexStatusMapping = new TreeMap<String, Boolean>(
			new Comparator<String>(){

				@Override
				public int compare(String e1, String e2) {
					return e1.compareToIgnoreCase(e2);
				}});

	public static List<String> FEDERATED_LIBRARIES_SEARCH;
	public static List<String> FEDERATED_LIBRARIES_CLASSIFICATION;
	/**
	 * Kept so getIndexingProperties can return the same properties object the initializer read.
	 */
	private static WTProperties props = null;

	public static final String INDEX_SEARCH_RESOURCE = "wt.indexsearch.indexsearchResource";

	static {
		try {
			// Without local properties nothing can be configured, so the failure aborts class
			// initialization and every later use of the class fails as well.
			props = WTProperties.getLocalProperties();
		} catch (Exception e) {
			indexLogger.debug("IndexConstants - Unable to read local properties file", e);
			throw new ExceptionInInitializerError(e);
		}

		String federatedSearchProperty = props.getProperty("wt.index.federatedLibraries");
		Object indexStatus = null;
		if (federatedSearchProperty != null && federatedSearchProperty.trim().length() > 0) {
			// Tokens are not trimmed, so "wblib, other" records " other" with its leading space.
			StringTokenizer st = new StringTokenizer(federatedSearchProperty, ",");
			if (st.countTokens() > 0) {
				String indexCore = null;
				while (st.hasMoreTokens()) {
					indexCore = st.nextToken();
					// Outside a method server no core manager is consulted and each core is
					// recorded as disabled, which keeps INDEX_ENABLED false and skips the settings
					// block below.
					if (RemoteMethodServer.ServerFlag){
						indexStatus = CoreManagerFactory.getCoreManager(indexCore).isIndexEnabled(indexCore);
						indexStatusMapping.put(indexCore, (Boolean) indexStatus);
					} else{
						indexStatusMapping.put(indexCore, false);
					}
				}
			}
		}
		//check indexStatusMapping entry to set true or false value for index status.
		if (indexStatusMapping.containsValue(true)){
			INDEX_ENABLED = true;
		}
		// Built from the map's keys, so the list is de-duplicated ignoring case, sorted, and holds
		// every configured core whether enabled or not.
		FEDERATED_LIBRARIES = new ArrayList<String>(indexStatusMapping.keySet());
		List<String> federatedLibraries = FEDERATED_LIBRARIES;
		String federatedSearchPropertyForClassificationIndex = props.getProperty("wt.index.federatedLibrariesForClassification");
		// The classification list, like the search list below, keeps only cores already in
		// FEDERATED_LIBRARIES, matched with exact case, and drops repeats; it stays null when its
		// property is missing or blank.
		if (federatedSearchPropertyForClassificationIndex != null && federatedSearchPropertyForClassificationIndex.trim().length() > 0) {
			if (FEDERATED_LIBRARIES_CLASSIFICATION == null)
				FEDERATED_LIBRARIES_CLASSIFICATION = new ArrayList<String>();
			StringTokenizer st = new StringTokenizer(federatedSearchPropertyForClassificationIndex, ",");
			if (st.countTokens() > 0) {
				String indexCore = null;
				while (st.hasMoreTokens()) {
					indexCore = st.nextToken();
					if (!FEDERATED_LIBRARIES_CLASSIFICATION.contains(indexCore)&& federatedLibraries.contains(indexCore))
						FEDERATED_LIBRARIES_CLASSIFICATION.add(indexCore);
				}
			}
		}
		String federatedSearchPropertyForSearchIndex = props.getProperty("wt.index.federatedLibrariesForSearch");
		if (federatedSearchPropertyForSearchIndex != null && federatedSearchPropertyForSearchIndex.trim().length() > 0) {
			if (FEDERATED_LIBRARIES_SEARCH == null)
				FEDERATED_LIBRARIES_SEARCH = new ArrayList<String>();
			StringTokenizer st = new StringTokenizer(federatedSearchPropertyForSearchIndex, ",");
			if (st.countTokens() > 0) {
				String indexCore = null;
				while (st.hasMoreTokens()) {
					indexCore = st.nextToken();
					if (!FEDERATED_LIBRARIES_SEARCH.contains(indexCore) && federatedLibraries.contains(indexCore))
						FEDERATED_LIBRARIES_SEARCH.add(indexCore);
				}
			}
		}
		// removeAll returns true when any core is in both lists; for example search "wblib,b" and
		// classification "wblib" share wblib, so class initialization fails with the logged error.
		if (FEDERATED_LIBRARIES_SEARCH != null && FEDERATED_LIBRARIES_CLASSIFICATION != null) {
			if (FEDERATED_LIBRARIES_SEARCH.removeAll(FEDERATED_LIBRARIES_CLASSIFICATION)) {
				final String error = "Same core cannot be configured for both: index search and classification search, "
						+ "Please check these properties: wt.index.federatedLibrariesForSearch and wt.index.federatedLibrariesForClassification";
				indexLogger.fatal(error);
				throw new ExceptionInInitializerError(error);
			}
		}

		// Read whether or not indexing is enabled.
		VERBOSE_SOLR_PERFORMANCE = props.getProperty("wt.index.verboseSolrPerformance", false);

		// Compute INDEXING_LANGUAGE_LIST and/or INDEXING_LANGUAGE
		setIndexingLanguage(props.getProperty("wt.index.indexingLanguage"),
				props.getProperty("wt.index.indexingLanguageList"));

		// Read here, outside the enabled block, because a blank final must be assigned exactly
		// once on every path through the initializer.
		INDEX_RETRY_COUNT = props.getProperty("wt.index.retryCount", 3);
		INDEX_RETRY_WAIT_TIME = props.getProperty("wt.index.retryWaitTime", (5 * 60));

		// Any exception inside this block is only logged at debug level; settings read before it
		// keep their new values and the rest keep their defaults.
		try {
			if (INDEX_ENABLED) {
				APPEND_LOG = props.getProperty("wt.index.log.append", false);
				LOG_ENABLED = props.getProperty("wt.index.log.enabled", false);
				LOG_FILE = props.getProperty("wt.index.log.file");
				CHECK_DOC_TYPES = props.getProperty("wt.index.checkDocumentTypes", false);
				CHECK_INDEXING_RULES_BEFORE_QUEUE = props.getProperty("wt.index.checkIndexingRulesBeforeQueue", false);
				INDEX_WORKING_COPY = props.getProperty("wt.index.indexWorkingCopy", false);
				INDEX_AND_SEARCH_META_DATA_ONLY = props.getProperty("wt.index.IndexAndSearchMetaDataOnly", false);
				MAX_BOOLEAN_CLAUSES = props.getProperty("wt.index.solr.MaxBooleanClauses", 1024);

				INDEX_IBAS = props.getProperty("wt.index.IndexIBAs", true);
				INDEX_HOST = props.getProperty("wt.indexing.indexHost");
				//Get the Index Host queue names
                indexQueueNamesList = props.getProperty("wt.index.indexQueueList");
                bulkIndexQueueNamesList = props.getProperty("wt.index.BulkIndexQueueList");
                bulkIndexContentQueueNamesList =props.getProperty("wt.index.BulkIndexContentQueueList");

				USE_QUEUE = props.getProperty("wt.index.useQueue", true);
				Long dbChunkSize = (long) DBProperties.LOB_CHUNK_SIZE;
				if (dbChunkSize != null) {
					DATABASE_CHUNK_SIZE = dbChunkSize.intValue();
				}
				String maxDocumentSize = props.getProperty("wt.index.maxDocumentSize");
				// Integer.parseInt does not trim, so a value with surrounding spaces throws and
				// ends the block through the catch below.
				if (maxDocumentSize != null && maxDocumentSize.length() > 0) {
					MAX_DOCUMENT_SIZE = Integer.parseInt(maxDocumentSize);
				}
				String bulkIndexSize = props.getProperty("wt.index.bulkIndexSize");
				if (bulkIndexSize != null && bulkIndexSize.length() > 0) {
					BULK_INDEX_SIZE = Integer.parseInt(bulkIndexSize);
				}

				// split keeps empty tokens between commas, so "pdf,,doc" also adds an empty type.
				String fileTypes = props.getProperty("wt.index.filterFileTypes");
				if (fileTypes != null && fileTypes.trim().length() > 0) {
					String fileTypeList[] = fileTypes.split(",");
					for (String fileType : fileTypeList) {
						if (fileType != null) {
							FILTER_FILE_TYPES.add(fileType.toLowerCase());
						}
					}
				}
				String indexFields = props.getProperty("wt.index.IndexFields");
				if (indexFields != null && indexFields.trim().length() > 0) {
					StringTokenizer st = new StringTokenizer(indexFields, ",");
					if (st.countTokens() > 0) {
						INDEX_FIELDS = new ArrayList<String>();
						while (st.hasMoreTokens()) {
							INDEX_FIELDS.add(st.nextToken());
						}
					}
				}

				String excludeAttributes = props.getProperty("wt.index.excludeAttributes");
				if (excludeAttributes != null && excludeAttributes.trim().length() > 0) {
					StringTokenizer st = new StringTokenizer(excludeAttributes, ",");
					if (st.countTokens() > 0) {
						EXCLUDE_ATTRIBUTES = new ArrayList<String>();
						while (st.hasMoreTokens()) {
							EXCLUDE_ATTRIBUTES.add(st.nextToken());
						}
					}
				}

				String excludeProperties = props.getProperty("wt.index.excludeProperties");
				if (excludeProperties != null && excludeProperties.trim().length() > 0) {
					StringTokenizer st = new StringTokenizer(excludeProperties, ",");
					if (st.countTokens() > 0) {
						EXCLUDE_PROPERTIES = new ArrayList<String>();
						while (st.hasMoreTokens()) {
							EXCLUDE_PROPERTIES.add(st.nextToken());
						}
					}
				}

				// The default applies when the property is absent, so CHARACTER_NORMALIZATION is
				// filled even without configuration, here with four tokens in their listed order.
				String characterNormalization = props.getProperty("wt.index.characterNormalization", "_,ZX2XZ,-,PV32P");
				if (characterNormalization != null && characterNormalization.trim().length() > 0) {
					StringTokenizer st = new StringTokenizer(characterNormalization, ",");
					if (st.countTokens() > 0) {
						CHARACTER_NORMALIZATION = new ArrayList<String>();
						while (st.hasMoreTokens()) {
							CHARACTER_NORMALIZATION.add(st.nextToken());
						}
					}
				}
				INCLUDE_RANK_CRITERIA = props.getProperty("wt.index.includeRankCriteria", true);

				FILE_CHUNK_SIZE = props.getProperty("wt.index.fileChunkSize", 1048576);
				MAX_CONTENT_SIZE = props.getProperty("wt.index.maxContentSize", 1048576);

				// The property is in seconds and the field ends up in milliseconds: the default
				// 600 becomes 600000, while zero or a negative value yields 0.
				int clientTimeout = props.getProperty("wt.index.solr.httpTimeoutSeconds", SOLR_HTTP_TIMEOUT);
				if (clientTimeout > 0) {
					SOLR_HTTP_TIMEOUT = clientTimeout * 1000;
				} else {
					SOLR_HTTP_TIMEOUT = 0;
				}

				setIgnoreTypeList(props.getProperty("wt.index.ignoreTypesList", "wt.folder.SubFolder"));
			}
		} catch (Exception e) {
			indexLogger.debug("IndexConstants - Unable to read local properties ", e);
		}
		// print out all of these if extensive debugging is enabled
		if (INDEX_ENABLED && indexLogger.isDebugEnabled()) {
			indexLogger.debug("IndexConstants: INDEX_ENABLED: " + INDEX_ENABLED);
			indexLogger.debug("IndexConstants: APPEND_LOG: " + APPEND_LOG);
			indexLogger.debug("IndexConstants: LOG_ENABLED: " + LOG_ENABLED);
			indexLogger.debug("IndexConstants: LOG_FILE: " + LOG_FILE);
			indexLogger.debug("IndexConstants: CHECK_DOC_TYPES: " + CHECK_DOC_TYPES);
			indexLogger.debug("IndexConstants: DATABASE_CHUNK_SIZE: " + DATABASE_CHUNK_SIZE);
			indexLogger.debug("IndexConstants: MAX_DOCUMENT_SIZE: " + MAX_DOCUMENT_SIZE);
			indexLogger.debug("IndexConstants: BULK_INDEX_SIZE: " + BULK_INDEX_SIZE);
			indexLogger.debug("IndexConstants: INDEX_RETRY_COUNT: " + INDEX_RETRY_COUNT);
			indexLogger.debug("IndexConstants: INDEX_RETRY_WAIT_TIME: " + INDEX_RETRY_WAIT_TIME);
			indexLogger.debug("IndexConstants: INDEX_IBAS: " + INDEX_IBAS);
			indexLogger.debug("IndexConstants: INDEX_HOST: " + INDEX_HOST);
			indexLogger.debug("IndexConstants: INDEXING_LANGUAGE: " + INDEXING_LANGUAGE);
			if (INDEXING_LANGUAGE_LIST != null && INDEXING_LANGUAGE_LIST.size() > 0) {
				for (int i = 0; i < INDEXING_LANGUAGE_LIST.size(); i++) {
					indexLogger.debug("IndexConstants: INDEXING_LANGUAGE_LIST contains: " + INDEXING_LANGUAGE_LIST.get(i));
				}
			}
			indexLogger.debug("IndexConstants: INDEX_AND_SEARCH_META_DATA_ONLY: " + INDEX_AND_SEARCH_META_DATA_ONLY);
			indexLogger.debug("IndexConstants: INCLUDE_RANK_CRITERIA: " + INCLUDE_RANK_CRITERIA);
			indexLogger.debug("IndexConstants: FILE_CHUNK_SIZE: " + FILE_CHUNK_SIZE);
			indexLogger.debug("IndexConstants: MAX_CONTENT_SIZE: " + MAX_CONTENT_SIZE);
			indexLogger.debug("IndexConstants: CHECK_INDEXING_RULES_BEFORE_QUEUE: " + CHECK_INDEXING_RULES_BEFORE_QUEUE);
			if (INDEX_FIELDS != null && INDEX_FIELDS.size() > 0) {
				for (int i = 0; i < INDEX_FIELDS.size(); i++) {
					indexLogger.debug("IndexConstants: INDEX_FIELDS: " + INDEX_FIELDS.get(i));
				}
			} else {
				indexLogger.debug("IndexConstants: INDEX_FIELD Not Defined");
			}
			if (FILTER_FILE_TYPES.size() > 0) {
				for (String docType : FILTER_FILE_TYPES) {
					indexLogger.debug("IndexConstants: FILTER_FILE_TYPES: " + docType);
				}
			} else {
				indexLogger.debug("IndexConstants: FILTER_FILE_TYPES Not Defined");
			}
			if (EXCLUDE_ATTRIBUTES != null && EXCLUDE_ATTRIBUTES.size() > 0) {
				for (int i = 0; i < EXCLUDE_ATTRIBUTES.size(); i++) {
					indexLogger.debug("IndexConstants: EXCLUDE_ATTRIBUTES: " + EXCLUDE_ATTRIBUTES.get(i));
				}
			} else {
				indexLogger.debug("IndexConstants: EXCLUDE_ATTRIBUTES Not Defined");
			}
			if (EXCLUDE_PROPERTIES != null && EXCLUDE_PROPERTIES.size() > 0) {
				for (int i = 0; i < EXCLUDE_PROPERTIES.size(); i++) {
					indexLogger.debug("IndexConstants: EXCLUDE_PROPERTIES: " + EXCLUDE_PROPERTIES.get(i));
				}
			} else {
				indexLogger.debug("IndexConstants: EXCLUDE_PROPERTIES Not Defined");
			}
			if (FEDERATED_LIBRARIES != null && FEDERATED_LIBRARIES.size() > 0) {
				for (int i = 0; i < FEDERATED_LIBRARIES.size(); i++) {
					indexLogger.debug("IndexConstants: FEDERATED_LIBRARIES: " + FEDERATED_LIBRARIES.get(i));
				}
			} else {
				indexLogger.debug("IndexConstants: FEDERATED_LIBRARIES Not Defined");
			}
		}
	}

	/**
	 * Given a IndexerSet this method will return only the ones that are federated.
	 * 
	 * @param indexers
	 *            indexers set
	 * @return filtered set of federated indexers
	 */
	public static IndexerSet getOnlyFederated(IndexerSet indexers) {
		// Tokens of the comma-separated indexer string are kept in order when they match a core
		// name exactly, case included; the result may be empty.
		IndexerSet fedIndexers = new IndexerSet();
		String indexesInString = indexers.getIndexers();
		StringTokenizer st = new StringTokenizer(indexesInString, ",");
		String nextName;
		while (st.hasMoreElements()) {
			nextName = (String) st.nextElement();
			if (isFederated(nextName)) {
				fedIndexers.addIndexer(nextName);
			}
		}
		return fedIndexers;
	}

	/**
	 * A null argument leaves IGNORE_TYPE_LIST unchanged; names are not trimmed, so "a, b" yields "
	 * b", which Class.forName then fails to load and filterIgnoredTypes skips.
	 */
	private static void setIgnoreTypeList(String ignoreTypes) {
		if (ignoreTypes == null)
			return;
		IGNORE_TYPE_LIST = ignoreTypes.split(",");
	}

	/**
	 * Given a IndexerSet this method will return only the ones that are federated.
	 * 
	 * @param indexers
	 *            indexers set
	 * @return filtered set of federated indexers
	 */
	public static IndexerSet getOnlyFederated(IndexerSet indexers, String docIndexName) {
		IndexerSet fedIndexers = new IndexerSet();
		String indexesInString = indexers.getIndexers();
		StringTokenizer st = new StringTokenizer(indexesInString, ",");
		String nextName;
		while (st.hasMoreElements()) {
			nextName = (String) st.nextElement();
			// A non-null docIndexName narrows the result to that one name: with indexers
			// "wblib,other" and docIndexName "wblib", only wblib can be returned, and only if it
			// is federated; null behaves like the one-argument version.
			if (docIndexName != null && !docIndexName.equals(nextName)) {
				continue;
			}
			if (isFederated(nextName)) {
				fedIndexers.addIndexer(nextName);
			}
		}
		return fedIndexers;
	}
	
	/**
	 * Report a language parameter or derive the default language to be used to create the index
	 * 
	 * @param language_param: String denoting the language parameter being configured
	 * @param language_list_param: String holding a comma delineated list of languages
	 */
	protected static void setIndexingLanguage(String language_param, String language_list_param) {

		// The list is recreated on every call, so calling again discards earlier languages.
		INDEXING_LANGUAGE_LIST = new ArrayList<String>();

		if (language_list_param != null && language_list_param.trim().length() > 0) {
			StringTokenizer st = new StringTokenizer(language_list_param, ",");
			while (st.hasMoreTokens()) {
				// Each entry is trimmed, shortened by validateLanguage and added once: "en_US, de,
				// en" gives [en, de].
				String language_param_next = validateLanguage(st.nextToken().trim());
				if (!INDEXING_LANGUAGE_LIST.contains(language_param_next))
					INDEXING_LANGUAGE_LIST.add(language_param_next);
			}
		}

		// If a value has been set...use it...if "local"...
		// case by default locale
		if (language_param != null && language_param.length() > 0) {
			// "local" takes the language of the current WTContext locale at the time of the call,
			// without passing it through validateLanguage.
			if (language_param.equalsIgnoreCase("local")) {
				INDEXING_LANGUAGE = WTContext.getContext().getLocale().getLanguage();
			}

			// otherwise use whatever was picked
			else {
				INDEXING_LANGUAGE = validateLanguage(language_param);
			}
		}

		else if (INDEXING_LANGUAGE_LIST.size() == 1) {
			INDEXING_LANGUAGE = INDEXING_LANGUAGE_LIST.get(0);
		}

		// Either way the chosen language ends up in the list: "de,fr" with no single language and
		// a locale language of en gives INDEXING_LANGUAGE en and the list [de, fr, en].
		if (INDEXING_LANGUAGE != null) { // If INDEXING_LANGUAGE is not in the list; add it to the list
			if (!INDEXING_LANGUAGE_LIST.contains(INDEXING_LANGUAGE))
				INDEXING_LANGUAGE_LIST.add(INDEXING_LANGUAGE);
		} else { // If no language defined; Set to current language
			INDEXING_LANGUAGE = WTContext.getContext().getLocale().getLanguage();
			if (!INDEXING_LANGUAGE_LIST.contains(INDEXING_LANGUAGE))
				INDEXING_LANGUAGE_LIST.add(INDEXING_LANGUAGE);
		}
	}

	/**
	 * Fix any issues with the language entries e.g. en_US requires that we
	 * truncate the language to only 'en'
	 * 
	 * @param language_arg
	 */
	public static String validateLanguage(String language_arg) {
		// Only an underscore at index 2 triggers truncation: "en_US" becomes "en", while "eng",
		// "en-US" and "zh" come back unchanged; a null argument throws NullPointerException.
		if (language_arg.length() > 2 && language_arg.charAt(2) == '_') {
			return language_arg.substring(0, 2);
		}
		return language_arg;
	}

	public static boolean isFederated(String docIndexName) {
		// Exact, case-sensitive lookup in FEDERATED_LIBRARIES, even though the status map itself
		// ignores case.
		return FEDERATED_LIBRARIES.contains(docIndexName);
	}

	/**
	 * Builds one delete on the IndexStatus table in which every supplied filter narrows the rows
	 * with AND.
	 */
	public static void deleteEntriesFromIndexStatus(String status, long[] objects, String[] coreNames) throws WTException {
		if (indexLogger.isDebugEnabled()) {
			indexLogger.debug("Deleting items with status " + status + " and with a list of items "
					+ (objects == null ? 0 : objects.length) + " items long");
		}
		try {
			DeleteBatchSpec delete = new DeleteBatchSpec();

			delete.setTarget(new ClassTableExpression(IndexStatus.class));
			if (status != null)
				delete.setWhere(new SearchCondition(IndexStatus.class, "status", "=", status));
			// When status is also set, the object condition is added with appendWhere and AND, as is
			// the core-name condition.
			if (objects != null && objects.length > 0) {
				SearchCondition objectCondition = new SearchCondition(IndexStatus.class, "indexedObject", objects);
				if (status != null)
					delete.appendWhere(objectCondition, LogicalOperator.AND);
				else
					delete.setWhere(objectCondition);
			}
			// Only the first element is checked for null; the names form an IN list matched
			// against coreName.
			if (coreNames != null && coreNames.length > 0 && coreNames[0] != null) {
				SearchCondition sc = new SearchCondition(new ClassAttribute(IndexStatus.class, "coreName"), "IN",
						new ArrayExpression(coreNames));
				delete.appendWhere(sc, LogicalOperator.AND);
			}
			executeBatchSpec(delete);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	/**
	 * Protected, so a subclass can replace how the spec runs; here it goes straight to the
	 * persistence manager.
	 */
	protected static void executeBatchSpec(DeleteBatchSpec delete) throws WTException {
		PersistenceServerHelper.manager.execute(delete);
	}

	/**
	 * Returns null, not an empty vector, when the indexable is not a ContentHolder.
	 */
	protected static Vector contentList(Indexable indexable) throws WTException, PropertyVetoException {
		if (indexable instanceof ContentHolder) {
			ContentHolder contentHolder = (ContentHolder) indexable;
			return ContentHelper.getContentListAll(ContentHelper.service.getContents(contentHolder));
		}
		return null;
	}

	public static boolean includeContentItem(ContentItem content) throws WTException {
		boolean processContent = true;
		// Content items other than ApplicationData always return false.
		if (content instanceof ApplicationData) {
			indexLogger.debug("Checking the document size of " + content);
			ApplicationData appData = (ApplicationData) content;
			indexLogger.debug("appData.getFileSize( ) " + appData.getFileSize());
			// With MAX_DOCUMENT_SIZE 1000, a 1500-byte file is excluded and a 1000-byte file
			// passes; the default -1 skips this test.
			if (IndexConstants.MAX_DOCUMENT_SIZE > 0 && appData.getFileSize() > IndexConstants.MAX_DOCUMENT_SIZE) {
				indexLogger.debug("Content size over maximum document size (" + IndexConstants.MAX_DOCUMENT_SIZE + " bytes)");
				processContent = false;
			}
			// The extension test runs even after the size test has rejected the item, and the
			// first extension found in FILTER_FILE_TYPES ends the loop.
			if (CHECK_DOC_TYPES && FILTER_FILE_TYPES.size() > 0) {
				indexLogger.debug("Checking the document type for " + content);
				for(Enumeration e = content.getFormat().getDataFormat().getExtensions().elements(); e.hasMoreElements();) {
					String docExtension = (String)e.nextElement();
					indexLogger.debug("docExtension is: " + docExtension);
					if (FILTER_FILE_TYPES.contains(docExtension.toLowerCase())) {
						processContent = false;
						break;
					}
				}
			}
		} else {
			processContent = false;
		}
		indexLogger.debug("processContent is " + processContent);
		return processContent;
	}

	/**
	 * Remove all objects from the collection whose class name is listed in IGNORE_TYPE_LIST If you
	 * always want to ignore a particular class add it to the IndexConstants.IGNORE_TYPE_LIST before
	 * calling this method.
	 * 
	 * @param coll
	 *            The collection of objects to filter
	 */
	protected static void filterIgnoredTypes(WTCollection coll) {
		// IGNORE_TYPE_LIST is null when indexing was disabled at initialization, so nothing is
		// removed then.
		if (IGNORE_TYPE_LIST == null || coll.size() == 0)
			return;
		for (String className : IGNORE_TYPE_LIST) {
			try {
				// Names that do not load as classes are logged and skipped; the others remove
				// their matching members from coll in place.
				coll.removeAll(coll.subCollection(Class.forName(className)));
			} catch (ClassNotFoundException noClass) {
				indexLogger.debug("Invalid ignore class:" + className);
			}
		}
	}

	public static Map<String, Boolean> getIndexStatusMapping() {
		// Returns the map itself, so changes made by a caller alter the recorded status for every
		// other caller.
		return indexStatusMapping;
	}
	
	public static WTProperties getIndexingProperties() {
		// The same properties object read at initialization, shared with all callers.
		return props;
	}
	
	protected static void setIndexLogger(Logger indexLogger) {
		// Affects only later log calls; messages from the static initializer already went to the
		// original logger.
		IndexConstants.indexLogger = indexLogger;
	}
	
	public static enum SUMA_TYPE{
		WTPart,ManufacturerPart,VendorPart
	}
	
    }
