/*
 * Builds Solr query fragments and index field names from attribute metadata and attribute values.
 * Keyword text passes through getLeadingTrailingWildcardQuery, which adds wildcard-stripped OR
 * alternatives before getSolrCriteriaFromKeyword or getQueryTerm wraps it as field:(...).
 * getIndexedAttributeName turns attribute identifiers into index field names, adding a type suffix
 * picked by translateSolrType and getSolrDynamicFieldIndexSuffix unless the attribute is in the
 * mapped set. translateToSolrValue renders values as index strings. Static state is shared by all
 * callers: the mapped-name set and mapping filled once in the static block, a synchronized
 * property-descriptor cache and a lazily fetched descriptor factory.
 */
package wt.indexsearch;

import com.infoengine.procunit.IELocaleFinder;
import com.ptc.core.command.common.CommandException;
import com.ptc.core.command.common.bean.entity.PrepareEntityCommand;
import com.ptc.core.command.server.delegate.ServerCommandDelegateUtility;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.FloatingPoint;
import com.ptc.core.meta.common.Hyperlink;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.IllegalFormatException;
import com.ptc.core.meta.common.InstanceIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.impl.AbstractAssociationTypeIdentifier;
import com.ptc.core.meta.common.impl.AbstractAttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.InstanceBasedAttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.LogicalAttributeFormatException;
import com.ptc.core.meta.common.impl.QueryBasedAssociationTypeIdentifier;
import com.ptc.core.meta.common.impl.WCIteratedInstanceIdentifier;
import com.ptc.core.meta.common.impl.WCPersistableInstanceIdentifier;
import com.ptc.core.meta.common.impl.WCTypeInstanceIdentifier;
import com.ptc.core.meta.container.common.AttributeContainerSpec;
import com.ptc.core.meta.descriptor.common.AttributeTypeDescriptor;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptorFactory;
import com.ptc.core.meta.server.IBAModel;
import com.ptc.core.meta.type.command.typemodel.common.GetHardSchemaAttributesCommand;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.query.common.MultivaluedAllNegatedArgument;
import com.ptc.core.richtext.HTMLText;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import wt.fc.EnumeratedType;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.index.IndexConstants;
import wt.log4j.LogR;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.units.FloatingPointWithUnits;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class IndexSearchUtils {
	private static final String CLASSNAME = IndexSearchUtils.class.getName();
	private static final Logger logger = LogR.getLogger(CLASSNAME);
	private static final String RESOURCE = "wt.indexsearch.indexsearchResource";

	public static final String INTEGER = "integer";
	public static final String LONG = "long";
	public static final String FLOAT = "float";
	public static final String DOUBLE = "double";
	public static final String STRING = "string";
	public static final String BOOLEAN = "boolean";
	public static final String TIMESTAMP = "timestamp";
	public static final String UNIT = "unit";
	public static final String URL = "url";
	/**
	 * With Pattern.UNICODE_CHARACTER_CLASS, "\\s+" also matches Unicode whitespace, not only ASCII.
	 */
	private static final Pattern SPACE_PATTERN = Pattern.compile("\\s+", Pattern.UNICODE_CHARACTER_CLASS);
	/**
	 * Not read by any method here; removeLeadingWildcard inlines the same regular expression.
	 */
	private static final String LEADING_WILDCARD = "^[\\*\\?]+";
	private static final IdentifierFactory IDENTIFIER_FACTORY = (IdentifierFactory) DefaultServiceProvider.getService(
			IdentifierFactory.class, "logical");

	/**
	 * Attribute names indexed under their own name; getIndexedAttributeName adds no type suffix
	 * for these.
	 */
	private static final Set<String> solrMappedAttributes;
	/**
	 * Maps persist-info stamp paths to index field names, filled only in the static block;
	 * getMappedAttribute returns null for any other key.
	 */
	private static final Map<String, String> solrAttributesMapping = new HashMap();

	public static final int SEARCH_SIMPLE = 1;
	public static final int SEARCH_ADVANCED = 2;
	public static final int PARAMETRIC_KEYWORD = 3;
	public static final int XML_QUERY = 4;
	public static final String XML_QUERY_TOKEN = "xml";
	private static final String LUCENE_ESCAPE_CHARS = "[;\\\\+\\-\\!\\(\\)\\:\\^\\[\\]\\{\\}\\~\\#\\&\\%\\@\\$\\_\"]";

	public static boolean isMappedAttribute(String key) {
		return solrMappedAttributes.contains(key);
	}

	public static String getMappedAttribute(String key) {
		return (String) solrAttributesMapping.get(key);
	}

	static {
		// Runs before LUCENE_ESCAPE_PATTERN and the fields after it are initialized, because
		// static initializers run in textual order, so this block must not call methods that use
		// them.
		String[] attributeNames = { "ufid", "name", "number", "fileName",
				"containerReference", "organizationReference", "createTimestamp",
				"modifyTimestamp", "businessType", "creator", "modifier",
				"isContent", "lifeCycleState", "domainRef" };

		solrMappedAttributes = new HashSet(Arrays.asList(attributeNames));

		solrAttributesMapping.put("thePersistInfo.createStamp", "createTimestamp");
		solrAttributesMapping.put("thePersistInfo.modifyStamp", "modifyTimestamp");
	}

	/**
	 * Builds "field:(terms)" from a "label=value" criterion. For "name=*abc*" with field "name"
	 * the result is "name:(*abc* OR abc* OR abc)".
	 */
	public static String getSolrCriteriaFromKeyword(String value, String fieldName) {
		StringBuilder criteriaBuilder = new StringBuilder();
		criteriaBuilder.append(fieldName);
		criteriaBuilder.append(":");

		// An empty or all-blank right-hand side gives an empty string, which
		// getLeadingTrailingWildcardQuery returns unchanged.
		String strValue = value.substring(value.lastIndexOf('=') + 1).trim();
		criteriaBuilder.append('(');
		criteriaBuilder.append(getLeadingTrailingWildcardQuery(strValue));
		criteriaBuilder.append(')');

		return criteriaBuilder.toString();
	}

	/**
	 * Fills a PrepareEntityCommand with the sources, the filter and the locale of the current
	 * WTContext, runs it and returns the results of the command it returns. A property veto during
	 * setup is rethrown as WTException.
	 */
	public static TypeInstance[] getTypeInstances(TypeInstanceIdentifier[] sources, AttributeContainerSpec filter)
			throws IllegalFormatException, WTException {
		PrepareEntityCommand prepareCmd = new PrepareEntityCommand();
		Locale locale;
		try {
			prepareCmd.setSources(sources);
			prepareCmd.setFilter(filter);
			locale = WTContext.getContext().getLocale();
			prepareCmd.setLocale(locale);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		Object cmd = prepareCmd.execute();
		return ((PrepareEntityCommand) cmd).getResults();
	}

	/**
	 * Returns a two-element list: the field name ("name", "number" or "none") and the search
	 * context. Labels match the localized keyword names case-insensitively and force context 3
	 * (PARAMETRIC_KEYWORD); any other label keeps searchContext. For "Name = foo" with a localized
	 * label "Name" the result is ["name", 3].
	 */
	public static List<Object> determineQueryType(String criteria, int searchContext) {
		List list = new ArrayList();

		Locale locale = IELocaleFinder.getLocale();

		// The criterion must contain '=': indexOf gives -1 otherwise and substring throws.
		String criteriaType = criteria.substring(0, criteria.indexOf('=')).trim();
		String localizedSearchName = WTMessage.getLocalizedMessage("wt.indexsearch.indexsearchResource",
				"KEYWORD_SEARCH_NAME", null, locale);
		String localizedSearchNumber = WTMessage.getLocalizedMessage("wt.indexsearch.indexsearchResource",
				"KEYWORD_SEARCH_NUMBER", null, locale);
		if (criteriaType.equalsIgnoreCase(localizedSearchName)) {
			list.add("name");
			list.add(Integer.valueOf(3));
			return list;
		}
		if (criteriaType.equalsIgnoreCase(localizedSearchNumber)) {
			list.add("number");
			list.add(Integer.valueOf(3));
			return list;
		}
		list.add("none");
		list.add(Integer.valueOf(searchContext));
		return list;
	}

	/**
	 * Puts a backslash before each character in LUCENE_ESCAPE_PATTERN, so "a+b" becomes "a\+b".
	 * '*' and '?' are not in the set and stay active as wildcards.
	 */
	public static String escapeLuceneChars(String input) {
		Matcher matcher = LUCENE_ESCAPE_PATTERN.matcher(input);
		return matcher.replaceAll("\\\\$0");
	}

	/**
	 * Counts non-overlapping occurrences, since the search resumes after each match: "aaaa" with
	 * "aa" gives 2. A null or empty argument gives 0.
	 */
	public static int countMatches(String input, String subStr) {
		int count = 0;
		if ((isEmpty(input)) || (isEmpty(subStr))) {
			return 0;
		}
		for (int index = 0; (index = input.indexOf(subStr, index)) != -1; count++) {
			index += subStr.length();
		}
		return count;
	}

	public static boolean isEmpty(String str) {
		return (str == null) || (str.length() == 0);
	}

	/**
	 * Maps a Java class name to an index type through translateSolrType; a name that cannot be
	 * loaded gives "string".
	 */
	public static String getIbaTypeFromDataType(String dataType) {
		String iba = "string";

		try {
			iba = translateSolrType(Class.forName(dataType));
		} catch (ClassNotFoundException ex) {
		}
		return iba;
	}

	/**
	 * "_t" is the result for "string", "boolean", "unit" and any unknown type. translateSolrType
	 * never returns "integer", so Integer attributes reach this method as "long" and get "_l".
	 */
	public static String getSolrDynamicFieldIndexSuffix(String ibaType) {
		String indexName = "_t";

		if (ibaType.equals("integer"))
			indexName = "_i";
		else if (ibaType.equals("long"))
			indexName = "_l";
		else if (ibaType.equals("double"))
			indexName = "_d";
		else if (ibaType.equals("timestamp"))
			indexName = "_dt";
		else if (ibaType.equals("float"))
			indexName = "_f";
		else if (ibaType.equals("boolean"))
			indexName = "_t";
		else if (ibaType.equals("url")) {
			indexName = "_hl";
		}

		return indexName;
	}

	/**
	 * For an attribute definition with object id 12345 the name is "IBA12345".
	 */
	public static String getIbaName(AbstractAttributeDefinition abstractAttributeDefinition) {
		return "IBA" + new Long(abstractAttributeDefinition.getPersistInfo().getObjectIdentifier().getId()).toString();
	}

	private static final Pattern LUCENE_ESCAPE_PATTERN = Pattern.compile("[;\\\\+\\-\\!\\(\\)\\:\\^\\[\\]\\{\\}\\~\\#\\&\\%\\@\\$\\_\"]");

	private static final String REPLACEMENT_STRING = "\\\\$0";
	private static final String WILDCARD_CHARACTERS = "*?";
	/**
	 * Keyed by attribute identifier and filled by getClassForAttributeType on first lookup;
	 * entries are never removed.
	 */
	protected static final Map<AttributeTypeIdentifier, PropertyDescriptor> PROPERTY_DESCRIPTOR_CACHE = Collections.synchronizedMap(new HashMap(
			23));
	private static DefinitionDescriptorFactory DESCRIPTOR_FACTORY;

	/**
	 * Prefers the bean property type from the property descriptor. When that lookup throws
	 * CommandException it loads the data type named by the attribute descriptor instead, and
	 * returns null if the descriptor or its data type is missing.
	 */
	public static Class getClassForAttributeType(AttributeTypeIdentifier attr) throws WTException {
		Class attrClass = null;
		try {
			// The cache is synchronized, so concurrent callers at worst look the same descriptor
			// up twice.
			PropertyDescriptor pd = (PropertyDescriptor) PROPERTY_DESCRIPTOR_CACHE.get(attr);
			if (pd == null) {
				pd = ServerCommandDelegateUtility.getPropertyDescriptor(attr);
				PROPERTY_DESCRIPTOR_CACHE.put(attr, pd);
			}
			attrClass = pd.getPropertyType();
		} catch (CommandException e) {
			AttributeTypeDescriptor atd = (AttributeTypeDescriptor) getDescriptorFactory().get(attr);
			if (atd != null)
				try {
					if (atd.getDataType() != null)
						attrClass = Class.forName(atd.getDataType());
				} catch (ClassNotFoundException e1) {
					throw new WTException(e1);
				}
		}
		return attrClass;
	}

	/**
	 * Fetches the "default" descriptor factory on first use and keeps it in a static field for
	 * later calls.
	 */
	private static DefinitionDescriptorFactory getDescriptorFactory() {
		if (DESCRIPTOR_FACTORY == null) {
			DESCRIPTOR_FACTORY = (DefinitionDescriptorFactory) DefaultServiceProvider.getService(
					DefinitionDescriptorFactory.class, "default");
		}
		return DESCRIPTOR_FACTORY;
	}

	public static String getIndexedAttributeName(Object hidObject, Class clazz) throws WTException {
		return getIndexedAttributeName(hidObject, clazz, true);
	}

	/**
	 * Finds the index field name for an attribute or association identifier. A negated multivalued
	 * argument is first unwrapped to the argument it holds. Query-based association contexts are
	 * resolved from their filter text and get no suffix. Instance-based attributes become
	 * "IBA<id>" and plain attributes keep their name. For a plain "description" attribute of class
	 * String with addSuffix true the result is "description_t"; "name" is in the mapped set and
	 * stays "name".
	 */
	public static String getIndexedAttributeName(Object hidObject, Class clazz, boolean addSuffix) throws WTException {
		StringBuilder buffCritStr = new StringBuilder();
		String hid = null;
		boolean isQbaFormat = false;

		// Reassigning hidObject lets the type tests below act on the wrapped argument.
		if ((hidObject instanceof MultivaluedAllNegatedArgument)) {
			MultivaluedAllNegatedArgument hidMular = (MultivaluedAllNegatedArgument) hidObject;
			Object conditionObject = hidMular.getActualArgument();
			hidObject = conditionObject;
		}

		if ((hidObject instanceof AbstractAttributeTypeIdentifier)) {
			AbstractAttributeTypeIdentifier hidLocal = (AbstractAttributeTypeIdentifier) hidObject;

			TypeIdentifier context = hidLocal.getContext();

			if ((context instanceof QueryBasedAssociationTypeIdentifier)) {
				QueryBasedAssociationTypeIdentifier qba = (QueryBasedAssociationTypeIdentifier) context;
				isQbaFormat = true;
				// The filter text and the root context give the master attribute and the target
				// language for a language-specific field.
				hid = getIndexedAttributeNameFromQBAFilter(qba.getAttributeName(), qba.getRootContext(), clazz);
				buffCritStr.append(hid);
			} else {
				hid = hidLocal.getAttributeName();
				if ((hidLocal instanceof InstanceBasedAttributeTypeIdentifier)) {
					// The identifier is resolved to its IBA definition so the field is named by
					// the definition's object id rather than by the attribute name.
					String name = getIbaName(IBAModel.getIBADefinitionByHid(hidLocal.getAttributeName()));
					buffCritStr.append(name);
				} else
					buffCritStr.append(hid);
			}
		} else if ((hidObject instanceof AbstractAssociationTypeIdentifier)) {
			AbstractAssociationTypeIdentifier hidLocal = (AbstractAssociationTypeIdentifier) hidObject;
			hid = hidLocal.getAttributeName();
			buffCritStr.append(hid);
		}

		// For an instance-based attribute the mapped test is on its attribute name, not on the IBA
		// name. Any other object type leaves both the name and hid empty, so the result is the
		// bare suffix, such as "_t".
		if ((addSuffix) && (!isQbaFormat) && (!isMappedAttribute(hid))) {
			appendAttNameSuffix(buffCritStr, clazz);
		}

		return buffCritStr.toString();
	}

	/**
	 * Reads the master attribute name and the target language from the filter text. If the name
	 * resolves to an identifier, its unsuffixed index name is used. The language is then appended,
	 * for example "title" and "de" give "title_de". A missing language is concatenated as "null".
	 */
	private static String getIndexedAttributeNameFromQBAFilter(String valueString, TypeIdentifier rootType, Class clazz)
			throws WTException {
		String valueToReturn = null;
		String masterAttributeName = parseQBACriteria(valueString, "masterText");

		String targetLanguage = getTargetLanaguage(valueString);

		valueToReturn = masterAttributeName;
		AttributeTypeIdentifier atti = (AttributeTypeIdentifier) IDENTIFIER_FACTORY.get(masterAttributeName, rootType);
		if (atti != null) {
			valueToReturn = getIndexedAttributeName(atti, clazz, false);
		}

		valueToReturn = valueToReturn + "_" + targetLanguage;

		if (logger.isDebugEnabled()) {
			logger.debug(valueToReturn);
		}
		return valueToReturn;
	}

	private static String getTargetLanaguage(String valueString) {
		// Quotes are stripped, so a captured "'de'" becomes "de".
		String targetLanguage = parseQBACriteria(valueString, "targetLanguage");
		if (targetLanguage != null) {
			targetLanguage = targetLanguage.replaceAll("'", "");
		}
		return targetLanguage;
	}

	/**
	 * Returns the text between the last '(' and "=field" that has text on both sides. In
	 * "x(title=masterText y" for field "masterText" the capture is "title". Without a match the
	 * result is null. The pattern is compiled on every call.
	 */
	private static String parseQBACriteria(String valueString, String field) {
		String result = null;
		Matcher matcher = Pattern.compile(".+\\((.+)=" + field + ".+").matcher(valueString);
		if ((matcher.matches()) && (matcher.groupCount() > 0)) {
			result = matcher.group(1);
		}

		return result;
	}

	private static void appendAttNameSuffix(StringBuilder buffCritStr, Class clazz) {
		String indexName = getSolrDynamicFieldIndexSuffix(translateSolrType(clazz));
		buffCritStr.append(indexName);
	}

	/**
	 * Renders a value as the string written to or searched in the index. Identifiers become their
	 * oid (persistable) or branch id (iterated); other identifier kinds and null give null.
	 * Booleans become "1" or "0". A hyperlink whose link equals its label gives the link alone,
	 * otherwise "link label". HTML text gives its plain text, or null if extraction fails.
	 * Unlisted types use toString.
	 */
	public static String translateToSolrValue(Object value) {
		String solrValue = null;
		if (value != null) {
			if ((value instanceof WCTypeInstanceIdentifier)) {
				InstanceIdentifier instanceIdentifier = ((WCTypeInstanceIdentifier) value).getInstanceIdentifier();
				if ((instanceIdentifier instanceof WCPersistableInstanceIdentifier))
					solrValue = String
							.valueOf(((WCPersistableInstanceIdentifier) instanceIdentifier).getOid());
				else if ((instanceIdentifier instanceof WCIteratedInstanceIdentifier))
					solrValue = String
							.valueOf(((WCIteratedInstanceIdentifier) instanceIdentifier).getBranchIdentifier());
			} else if ((value instanceof String)) {
				solrValue = (String) value;
			} else if ((value instanceof Timestamp)) {
				Timestamp dateValue = (Timestamp) value;
				// Timestamp.toString always has a fractional part, so the '.' is found. The space
				// becomes 'T', the fraction is cut and 'Z' is appended.
				String tstampStr = dateValue.toString().replaceFirst(" ", "T");
				tstampStr = tstampStr.substring(0, tstampStr.indexOf(".")) + "Z";
				solrValue = tstampStr;
			} else if ((value instanceof EnumeratedType)) {
				solrValue = ((EnumeratedType) value).toString();
			} else if ((value instanceof Byte)) {
				Byte byteValue = (Byte) value;
				solrValue = Byte.toString(byteValue.byteValue());
			} else if ((value instanceof Short)) {
				Short shorteValue = (Short) value;
				solrValue = Short.toString(shorteValue.shortValue());
			} else if ((value instanceof Integer)) {
				Integer intValue = (Integer) value;
				solrValue = Integer.toString(intValue.intValue());
			} else if ((value instanceof Long)) {
				Long longValue = (Long) value;
				solrValue = Long.toString(longValue.longValue());
			} else if ((value instanceof Float)) {
				Float floatValue = (Float) value;
				solrValue = Float.toString(floatValue.floatValue());
			} else if ((value instanceof FloatingPoint)) {
				FloatingPoint doubleValue = (FloatingPoint) value;
				solrValue = Double.toString(doubleValue.getValue());
			} else if ((value instanceof FloatingPointWithUnits)) {
				FloatingPointWithUnits doubleWithUnitValue = (FloatingPointWithUnits) value;
				solrValue = Double.toString(doubleWithUnitValue.getValue());
			} else if ((value instanceof HTMLText)) {
				HTMLText htmlTextValue = (HTMLText) value;
				try {
					solrValue = htmlTextValue.getPlainText();
				} catch (WTException e) {
					solrValue = null;
				}
			} else if ((value instanceof Boolean)) {
				if (((Boolean) value).booleanValue()) {
					solrValue = "1";
				} else {
					solrValue = "0";
				}
			} else if ((value instanceof Hyperlink)) {
				Hyperlink hpValue = (Hyperlink) value;
				if (hpValue.getLink().equals(hpValue.getLabel())) {
					solrValue = hpValue.getLink();
				} else
					solrValue = hpValue.getLink() + " " + hpValue.getLabel();
			} else {
				solrValue = value.toString();
			}
		}

		return solrValue;
	}

	/**
	 * Maps a Java class to an index type name; null and unlisted classes give "string". The first
	 * matching branch wins. Identifiers map to "double" because translateToSolrValue writes them
	 * as numeric ids. Byte, Short, Integer and Long all map to "long".
	 */
	public static String translateSolrType(Class clazz) {
		String solrType = "string";

		if (clazz != null) {
			if (WCTypeInstanceIdentifier.class.isAssignableFrom(clazz))
				solrType = "double";
			else if (String.class.isAssignableFrom(clazz))
				solrType = "string";
			else if (Timestamp.class.isAssignableFrom(clazz))
				solrType = "timestamp";
			else if (EnumeratedType.class.isAssignableFrom(clazz))
				solrType = "string";
			else if ((Long.class.isAssignableFrom(clazz)) || (Integer.class.isAssignableFrom(clazz))
					|| (Short.class.isAssignableFrom(clazz)) || (Byte.class.isAssignableFrom(clazz)))
				solrType = "long";
			else if (Float.class.isAssignableFrom(clazz))
				solrType = "float";
			else if (FloatingPoint.class.isAssignableFrom(clazz))
				solrType = "double";
			else if (FloatingPointWithUnits.class.isAssignableFrom(clazz))
				solrType = "double";
			else if (Double.class.isAssignableFrom(clazz))
				solrType = "double";
			else if (Boolean.class.isAssignableFrom(clazz))
				solrType = "string";
			else if (Hyperlink.class.isAssignableFrom(clazz)) {
				solrType = "url";
			}
		}

		return solrType;
	}

	/**
	 * Takes either an identifier, whose attribute name is then used, or a name, which is resolved
	 * against the type. A failed resolution is logged at debug level and skips the attribute.
	 * Excluded names are skipped. The spec is filled when present, otherwise the set. If both are
	 * null nothing is added.
	 */
	private static void putInContainer(AttributeContainerSpec filterSpec, Set<AttributeTypeIdentifier> attrHIDs,
			AttributeTypeIdentifier atid, String attrName, TypeIdentifier type) throws IllegalFormatException {
		if (atid != null) {
			attrName = atid.getAttributeName();
		} else {
			try {
				atid = (AttributeTypeIdentifier) IDENTIFIER_FACTORY.get(attrName, type);
			} catch (LogicalAttributeFormatException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Exception while getting " + attrName + " for the type = " + type);
				}
			}
		}
		if ((!IndexConstants.EXCLUDE_ATTRIBUTES.contains(attrName)) && (atid != null))
			if (filterSpec != null)
				filterSpec.putEntry(atid);
			else if (attrHIDs != null)
				attrHIDs.add(atid);
	}

	/**
	 * Adds every hard-schema attribute of the type, then five fixed attributes, to the filter. The
	 * filter must be an AttributeContainerSpec or a Set; any other object still runs the command
	 * but receives nothing.
	 */
	public static void putIndexedAttributes(Object filter, TypeIdentifier type) throws CommandException,
			IllegalFormatException {
		AttributeContainerSpec filterSpec = null;
		Set attrHIDs = null;
		if ((filter instanceof AttributeContainerSpec))
			filterSpec = (AttributeContainerSpec) filter;
		else if ((filter instanceof Set)) {
			attrHIDs = (Set) filter;
		}
		GetHardSchemaAttributesCommand cmd = new GetHardSchemaAttributesCommand();
		cmd.setType_id(type);
		cmd = (GetHardSchemaAttributesCommand) cmd.execute();
		Set hsas = cmd.getAttributes();
		for (Iterator i = hsas.iterator(); i.hasNext();) {
			AttributeTypeIdentifier atid = (AttributeTypeIdentifier) i.next();
			putInContainer(filterSpec, attrHIDs, atid, null, type);
		}

		putInContainer(filterSpec, attrHIDs, null, "organizationReference", type);

		putInContainer(filterSpec, attrHIDs, null, "folder.id", type);
		putInContainer(filterSpec, attrHIDs, null, "objectSharedFolder.id", type);
		putInContainer(filterSpec, attrHIDs, null, "versionSharedFolder.id", type);
		putInContainer(filterSpec, attrHIDs, null, "iopState", type);
	}

	public static boolean isScopedSearch(String keyword) {
		// Matches XML_QUERY_TOKEN as a case-sensitive prefix.
		return keyword.startsWith("xml");
	}

	/**
	 * Strips a leading and/or trailing wildcard; when both are present the two
	 * stripped variants are joined with " OR ".
	 */
	public static String removeLeadingTralingWildCard(String value) {
		// The value must have at least one character, since charAt(0) throws on an empty string;
		// getLeadingTrailingWildcardQuery checks this first. Only one wildcard is removed at each
		// end. "abc*" gives "abc" and "*abc*" gives "abc* OR abc".
		String orClause = "";

		boolean isWildCard = false;
		char firstChar = value.charAt(0);
		char lastChar = value.charAt(value.length() - 1);

		if ("*?".indexOf(firstChar) != -1) {
			value = value.substring(1);
			orClause = " OR ";
			isWildCard = true;
		}

		if ("*?".indexOf(lastChar) != -1) {
			String remainingString = "";
			if (isWildCard) {
				remainingString = value;
			}
			// When the value had no leading wildcard, remainingString and orClause are both empty,
			// so only the trailing character is cut.
			value = remainingString + orClause + value.substring(0, value.length() - 1);
		}
		return value;
	}

	public static String removeLeadingWildcard(String value) {
		// Removes every leading '*' or '?', so "**?ab" becomes "ab".
		return value.replaceFirst("^[\\*\\?]+", "");
	}

	/**
	 * Drops tokens that are only wildcards and rejoins the rest with single spaces: "foo * bar ?x"
	 * gives "foo bar ?x". Splitting on single whitespace makes repeated spaces yield empty tokens,
	 * which are dropped too.
	 */
	public static String removeLooseWildcard(String value) {
		StringBuilder resultBuilder = new StringBuilder();
		String[] strGropus = value.split("\\s");

		for (String s : strGropus)
			if (!removeLeadingWildcard(s).isEmpty()) {
				if (resultBuilder.length() > 0)
					resultBuilder.append(' ');
				resultBuilder.append(s);
			}
		return resultBuilder.toString();
	}

	public static long getNextIndexRequestId() {
		// Millisecond clock time, so two calls within the same millisecond return the same id.
		return System.currentTimeMillis();
	}

	/**
	 * Replaces each whitespace run with boolOp: "red  blue" with " AND " gives "red AND blue".
	 * boolOp is a regex replacement string, so '$' and '\' in it are interpreted.
	 */
	public static String buildQueryTerm(String original, String boolOp) {
		Matcher m = SPACE_PATTERN.matcher(original);

		return m.replaceAll(boolOp);
	}

	/**
	 * Returns the value with an OR alternative when a leading or trailing wildcard exists. An
	 * empty or one-character value is returned unchanged.
	 */
	public static String getLeadingTrailingWildcardQuery(String strValue) {
		String leadingWildTrailingQuery = strValue;

		if (strValue.length() <= 1) {
			return leadingWildTrailingQuery;
		}

		String result = removeLeadingTralingWildCard(strValue);
		// Stripping always changes the length, so a length difference means a wildcard was found
		// at either end.
		if (result.length() != strValue.length()) {
			leadingWildTrailingQuery = strValue + " OR " + result;
		}
		return leadingWildTrailingQuery;
	}

	/**
	 * Reports true only for an InvocationTargetException whose cause chain holds a
	 * ConnectException. The exception itself is not tested; the walk starts at its cause.
	 */
	public static boolean isIndexServerDown(Exception e) {
		boolean isServerDown = false;
		if ((e instanceof InvocationTargetException)) {
			Throwable cause = e.getCause();
			while (cause != null) {
				if ((cause instanceof ConnectException)) {
					isServerDown = true;
					break;
				}
				cause = cause.getCause();
			}
		}
		return isServerDown;
	}

	/**
	 * The search-library set is checked first; a name in neither set gives "".
	 */
	public static String getCoreType(String fedLib) {
		String retVal = "";
		if (IndexConstants.FEDERATED_LIBRARIES_SEARCH.contains(fedLib)) {
			retVal = "SearchCore";
		} else if (IndexConstants.FEDERATED_LIBRARIES_CLASSIFICATION.contains(fedLib)) {
			retVal = "ClassificationCore";
		}
		return retVal;
	}

	/**
	 * Wraps the expression as "tokenId:(expression)". Expressions with '*' or '?' are de-accented
	 * first. An expression that contains " OR " and does not start with '(' gets its own
	 * parentheses unless the operand is " OR ". For "a OR b" with " AND " the result is "name:((a
	 * OR b))". An empty expression makes charAt(0) throw.
	 */
	public static String getQueryTerm(String searchExpression, String tokenId, String operand) {
		StringBuilder encodeStr = null;
		StringBuilder finalStrBuilder = new StringBuilder();

		boolean isChildWild = false;
		if (isChildWild) {
			finalStrBuilder.append(operand);
		}
		if ((searchExpression.contains("*")) || (searchExpression.contains("?"))) {
			isChildWild = true;
			searchExpression = IndexKeywordASCIIFolder.deAccent(searchExpression);
		}

		if ((!operand.equals(" OR ")) && (searchExpression.charAt(0) != '(')
				&& (searchExpression.indexOf(" OR ") != -1)) {
			searchExpression = "(" + searchExpression + ")";
		}

		finalStrBuilder.append(searchExpression);

		StringBuilder tokenizedQuery = new StringBuilder();
		tokenizedQuery.append(tokenId).append(":(").append(finalStrBuilder.toString()).append(")");

		return tokenizedQuery.toString();
	}

	public static String getQueryTerm(String searchExpression, String tokenId) {
		StringBuilder tokenizedQuery = new StringBuilder();
		tokenizedQuery.append(tokenId).append(":(").append(searchExpression).append(")");
		return tokenizedQuery.toString();
	}

	/**
	 * Identity and ordering use objectOid only; indexRequestId plays no part in equals or
	 * compareTo.
	 */
	public static class IndexRequest implements Comparable {
		private long objectOid;
		private long indexRequestId;

		public IndexRequest(long objectOid, long requestId) {
			this.objectOid = objectOid;
			this.indexRequestId = requestId;
		}

		public long getObjectOid() {
			return this.objectOid;
		}

		public void setObjectOid(long objectOid) {
			this.objectOid = objectOid;
		}

		public long getIndexRequestId() {
			return this.indexRequestId;
		}

		public void setIndexRequestId(long indexRequestId) {
			this.indexRequestId = indexRequestId;
		}

		public boolean equals(Object target) {
			if ((target == null) || (!(target instanceof IndexRequest))) {
				return false;
			}
			return ((IndexRequest) target).getObjectOid() == getObjectOid();
		}

		/**
		 * Orders by ascending objectOid and returns -1 for null or a non-IndexRequest argument.
		 */
		public int compareTo(Object target) {
			if ((target == null) || (!(target instanceof IndexRequest))) {
				return -1;
			}
			if (((IndexRequest) target).getObjectOid() == getObjectOid())
				return 0;
			if (((IndexRequest) target).getObjectOid() < getObjectOid()) {
				return 1;
			}
			return -1;
		}
	}
}
