package wt.filter.common;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import wt.facade.persistedcollection.PersistedCollectionHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.filter.FilteredStatus;
import wt.filter.NavigationFilter2;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Abstract class for include or exclude filters. The class specification is populated with a
 * comma-delimited string of fully qualified filterable class names, preceded by an include
 * boolean (true|false) specification (e.g., true,wt.part.WTPart,wt.doc.WTDocument).
 * Objects are only considered if they are instances of the filter's root class
 * (specified by {@link #getFilteredObjectRootClass()}).
 */
@GenAsPersistable(superClass = NavigationFilter2.class, properties = {
        @GeneratedProperty(name = "includeFilter", type = boolean.class, initialValue = "false", javaDoc = "Set true to specify an include filter, false to specify an exclude filter.", constraints = @PropertyConstraints(required = true)),
        @GeneratedProperty(name = "filterSpec", type = String.class, columnProperties = @ColumnProperties(columnType = ColumnType.INLINE_BLOB), javaDoc = "Filter specification data (contents and format defined by implementing class)."),
        @GeneratedProperty(name = "filterDelimiter", type = String.class, initialValue = "\",\"", javaDoc = "Delimiter used to separate individual filter strings in the filter spec.", accessors = @PropertyAccessors(getAccess = GetAccess.PROTECTED), constraints = @PropertyConstraints(upperLimit = 50, required = true)),
        @GeneratedProperty(name = "classSpec", type = String.class, javaDoc = "Filterable class specification.  Comma-delimited list of fully qualified class names, preceded by include boolean.", constraints = @PropertyConstraints(upperLimit = 4000)),
        @GeneratedProperty(name = "filteredStatus", type = wt.filter.FilteredStatus.class, initialValue = "wt.filter.FilteredStatus.FILTERED", javaDoc = "Filtered status value to be returned when an object does not pass the filter.", constraints = @PropertyConstraints(upperLimit = 50, required = true))})

public abstract class IncludeOrExcludeStringFilter extends _IncludeOrExcludeStringFilter {

    static final long serialVersionUID = 1L;


    /**
     * Filter specs approved by {@link #validateFilterSpecs} and <code>filterDelimiter</code>.
     */
    private transient Set<String> cachedValidFilterSpecs = null;

    // Shared immutable empty map, so callers of getInvalidFilterSpecs cannot add to it.
    private static final Map<String, InvalidFilterElementCode> EMPTY_IMMUTABLE_MAP =
            Collections.unmodifiableMap(new HashMap<String, InvalidFilterElementCode>());

    /**
     * Invalid filter specs and error codes from {@link #validateFilterSpecs}.
     */
    private transient Map<String, InvalidFilterElementCode> cachedInvalidFilterSpecs = EMPTY_IMMUTABLE_MAP;

    /**
     * Parsed filterable classes and their matching values; also caches the results for checked subclasses.
     */
    private transient Map<Class<?>, Boolean> cachedfilterableClassesMap = null;

    /**
     * True if filtered when <code>classSpec</code> matches, and false if excluded when <code>classSpec</code> matches.
     */
    private transient boolean includeFilterableClasses = true;
    

    /**
     * Default and null replacement value for <code>includeFilter</code> property = {@value #DEFAULT_INCLUDE_FILTER}.
     */
    protected static final Boolean DEFAULT_INCLUDE_FILTER = Boolean.FALSE;


    /**
     * Default and null replacement value for <code>filterSpec</code> property = {@value #DEFAULT_FILTER_SPEC}.
     */
    protected static final String DEFAULT_FILTER_SPEC = null;


    /**
     * Default and null replacement value for <code>filterDelimiter</code> property = {@value #DEFAULT_FILTER_DELIMITER}.
     */
    protected static final String DEFAULT_FILTER_DELIMITER = ",";


    /**
     * Default and null replacement value for <code>classSpec</code> property = {@value #DEFAULT_CLASS_SPEC}.
     */
    protected static final String DEFAULT_CLASS_SPEC = null;


    /**
     * Default and null replacement value for <code>filteredStatus</code> property = {@value #DEFAULT_FILTER_STATUS}.
     */
    protected static final String DEFAULT_FILTER_STATUS = wt.filter.FilteredStatus.FILTERED.toString();


    /**
     * Comma, used to separate filterable class names in <code>classSpec</code>.
     */
    protected static final String FILTERABLE_CLASSES_DELIMITER = ",";


    protected static final String EMPTY_STRING = "";


    /**
     * Colon, used to separate the parts of an OID string. An OR prefix may also be prepended:
     * "OR:wt.part.WTPart:234", "wt.part.WTPart:23", etc.
     */
    protected static final String OID_STRING_SEPARATOR = ":";


    /**
     * Optional prefix of an OID string: "OR:wt.part.WTPart:234".
     */
    protected static final String OID_STRING_PREFIX = "OR";


    /**
     * Query attribute path of an iteration's master reference key.
     */
    protected static final String MASTER_OID = "masterReference.key";


    /**
     * Query attribute path of the id of an iteration's master reference key.
     */
    protected static final String MASTER_REFERENCE = MASTER_OID + ".id";


    /**
     * JSON key, value = "type".
     */
    public static final String TYPE_KEY = "type";
    

    
	
    // Codes returned by validateFilterSpecs and kept in the invalid-spec cache; NON_EXISTENT also
    // covers unparsable or wrongly typed OID strings.
    public enum InvalidFilterElementCode implements Serializable {
        /**Returned filtered status of {@link #validateFilterSpecs} when an
         * object exists that referenced by a filter spec element, but the object is non-accessible.*/
        NON_ACCESSIBLE,

        /**Returned filtered status of {@link #validateFilterSpecs} when a filter spec element does
         * not contain a referenced object's OID, or the object corresponding to the referenced object's
         * OID is null or non-existent.*/
        NON_EXISTENT;
    }




    /**
     * Gets root class of the filtered object model (filter spec will contain subclasses of this class).
     */
    public abstract Class<?> getFilteredObjectRootClass();




    /**
     * Set comma-delimited list of fully qualified filterable class names, preceded by an include filter
     * boolean.  Example: "true,wt.part.WTPart,wt.doc.WTDocument".
     * @param classSpec A comma-delimited list of fully qualified filterable class names
     * or <code>null</code>, if only the boolean is specified.
     * @exception WTPropertyVetoException When vetoable property listener vetoes change.
     */
    @Override
    public void setClassSpec(String classSpec) throws WTPropertyVetoException {
        //Setting parsed filterable classes to stale (lazy load).
        cachedfilterableClassesMap = null;
        // Cleared together with the map; validateAndLoadClassSpecCache sets the real value when
        // the map is next rebuilt.
        includeFilterableClasses = false;

            //Internal class spec property setter always leaves string that is either trimmed or null.
        if (classSpec == null) {
            super.setClassSpec(null);
        } else {
            // Trimming keeps a blank class spec from being stored; whitespace-only input becomes
            // null, the same as no spec.
            classSpec = classSpec.trim();
            super.setClassSpec((classSpec.isEmpty()) ? null : classSpec);
        }
    }




    /**
     * Set comma-delimited list of fully qualified filterable class names, with a boolean specifying whether
     * the filter is an inclusion or exclusion filter.
     * @param classSpec A collection of filterable classes
     * or <code>null</code>, if only the boolean is specified.
     * @param isIncludeFilter <code>true</code> if the filter filters out <code>classSpec</code> and
     * <code>false</code> if the filter filters out all classes not in <code>classSpec</code>
     * @exception WTException when unable to veto modification of object.
     */
    public void setClassSpec(Collection<Class<?>> classSpec, boolean isIncludeFilter)
            throws WTException {
        try {
            if ((classSpec == null) || classSpec.isEmpty()) {
                // An empty collection clears the whole spec, including the include boolean, so
                // classes default to all-filterable.
                setClassSpec(null);
            } else {
                // The 30-characters-per-class capacity is only a sizing guess; the builder grows
                // as needed.
                StringBuilder stringBuilder = new StringBuilder(30 * classSpec.size());
                stringBuilder.append(isIncludeFilter);
                for (Class<?> cls : classSpec) {
                    if (cls != null) {
                        // Null classes are skipped, so a collection holding only nulls stores just
                        // the boolean, for example "true".
                        stringBuilder.append(FILTERABLE_CLASSES_DELIMITER).append(cls.getName());
                    }
                }
                setClassSpec(stringBuilder.toString());
            }
        } catch (WTPropertyVetoException wtPropertyVetoException) {
            throw new WTException(wtPropertyVetoException);
        }
    }




    /**
     * Returns whether object is included or excluded based on populated class spec and whether filter
     * object is an include or exclude filter. The object's class matches a specified class if it is
     * that class or one of its subclasses.
     * @param object Object to be checked for being included or excluded by the class spec.
     * @return Whether the object's class is filterable.
     */
    public boolean isFilterableClass(Object object)
            throws WTException {
        if (object == null) {
            return false;
        }

        Class<?> filteredObjectRootClass = getFilteredObjectRootClass();
        Class<?> objectClass = object.getClass();
        if ((filteredObjectRootClass != null) && !(filteredObjectRootClass.isAssignableFrom(objectClass))) {
            return false;
        }

            //Caching parsed class specified classes upon class spec modification.
        if (cachedfilterableClassesMap == null) {
            // Rebuilding sets both the class map and includeFilterableClasses, so the map is
            // non-null from here on.
            validateAndLoadClassSpecCache();
        }

        // No usable class names means every object under the root class is filterable, whatever
        // the include flag.
        if (cachedfilterableClassesMap.isEmpty()) {
            return true;
        }

        Boolean matchingClassValue = cachedfilterableClassesMap.get(objectClass);
        if (matchingClassValue == null) {
            //Iterate through all possible superclasses: The result for the subclass is then cached in the filterable class map.
            matchingClassValue = false;
            // Takes the first assignable key that maps to true; cached false entries of
            // superclasses are passed over, so HashMap order does not matter.
            for (Class<?> superClass : cachedfilterableClassesMap.keySet()) {
                if (!superClass.isAssignableFrom(objectClass)) {
                    continue;
                }
                matchingClassValue = cachedfilterableClassesMap.get(superClass);
                if (matchingClassValue == null) {
                    //Should never occur.
                    throw new WTException("Internal error: Map is missing entry for " + superClass);
                }
                if (matchingClassValue) {
                    break;
                }
            }

            // Memoizes the result for the concrete class, including false for non-matching
            // classes, so later lookups skip the scan. Cached subclass entries are also keys,
            // which is why the scan only tests assignability.
            cachedfilterableClassesMap.put(objectClass, matchingClassValue);
        }

        //If classSpec is an Include spec (e.g., includeFilterableClasses = true and filterableClassesMap contains property),
        //then return filterable if property is true.
        //If classSpec is an Exclude spec (e.g., includeFilterableClasses = false and filterableClassesMap contains property),
        //then return filterable if property is false.
        return (includeFilterableClasses) ? ((boolean) matchingClassValue) : (!(boolean) matchingClassValue);
    }




    /**
     * Verifies that string references to objects, as represented in filterSpec/filterDelimiter combo,
     * are valid. This method is called when loading the filter specs.
     * <p/>
     * The default implementation performs no validation and returns <code>null</code>.
     * <p/>
     * Any returned filter spec strings must exactly match the elements (substrings) in <code>filterSpec</code>.
     *
     * @param filterSpecElements Elements of  filterSpec/filterDelimiter combo. Never empty.
     * @return A Map of all invalid filter spec elements (substrings) and their corresponding status: Non accessible (object exists, but
     * is not accessible/ visible) or non-existent (object does not exist, is null or not of expected type).
     * Returns <code>null</code> if no validation is necessary or all elements are valid.
     */
    protected Map<String, InvalidFilterElementCode> validateFilterSpecs(Collection<String> filterSpecElements) {
        return null;
    }




    /**
     * Checks whether an object passes the filter.
     * @param object Object to be filtered in or out.
     * @return Whether the object passes the filter.
     * @exception WTException If object cannot be compared against filter.
     */
    public abstract boolean passesFilter(Object object)
            throws WTException;




    /**
     * Sets delimiter used to separate individual filter strings in the filter spec.
     * @param filterDelimiter Delimiter used to separate individual filter strings in
     * the filter spec.
     * @exception WTPropertyVetoException When vetoable property listener vetoes change.
     */
    @Override
    protected void setFilterDelimiter(String filterDelimiter)
            throws WTPropertyVetoException {
        // A new delimiter changes how the stored spec splits, so the cached valid elements must be
        // rebuilt on next read.
        cachedValidFilterSpecs = null;
        super.setFilterDelimiter(filterDelimiter);
    }




    /**
     * Returns all valid filter spec elements, where having a valid filter spec element
     * means it's valid according to {@link #validateFilterSpecs(Collection)} after being
     * parsed from <code>filterSpec/filterDelimiter</code> combo, whitespace-only elements removed.
     * @return Unmodifiable Set of valid filter spec elements.
     */
    public Set<String> getValidFilterSpecs() {
        //Caching valid filter specs upon filter spec modification.
        if (cachedValidFilterSpecs == null) {
            validateAndLoadFilterSpecCache();
        }
        return cachedValidFilterSpecs;
    }




    /**
     * Returns all filter spec elements, including invalid elements as per {@link #validateFilterSpecs(Collection)},
     * whitespace-only elements removed.
     * @return Modifiable Set of non-empty, unprocessed filter spec element values
     * from <code>filterSpec/filterDelimiter</code> combination.
     */
    public Set<String> getFilterSpecs() {
        return new HashSet<String>(split(getFilterSpec(), getFilterDelimiter(), false));
    }




    /**
     * Returns all invalid filter spec elements and their corresponding status: Non accessible (object exists, but
     * is not accessible/ visible) or non-existent (object does not exist, is null or not of expected type).
     * @return Unmodifiable Map of invalid filter spec elements, where having an invalid filter spec
     * element means it's invalid according to {@link #validateFilterSpecs(Collection)} after being
     * parsed from <code>filterSpec/filterDelimiter</code> combo.
     */
    public Map<String, InvalidFilterElementCode> getInvalidFilterSpecs() {
        //Caching valid filter specs upon filter spec modification.
        if (cachedValidFilterSpecs == null) {
            validateAndLoadFilterSpecCache();
        }
        return cachedInvalidFilterSpecs;
    }




    /**
     * Checks for at least one invalid filter spec element, where having an invalid filter spec
     * element means it's invalid according to {@link #validateFilterSpecs(Collection)} after being
     * parsed from <code>filterSpec/filterDelimiter</code> combo.
     * @param errorCode Error code for {@link #validateFilterSpecs(Collection)} method when searching for an
     * invalid element. Search for any invalid element if <code>errorCode</code> is <code>null</code>.
     * @return <code>True</code> if there is at least one invalid filter spec element with code matching
     * <code>errorCode</code>, or just <code>true</code> if there is at least one invalid filter spec element
     * and <code>errorCode</code> is <code>null</code>.
     */
    public boolean hasInvalidFilterElement(InvalidFilterElementCode errorCode) {
        Map<String, InvalidFilterElementCode> invalidFilterElementToErrorMap = getInvalidFilterSpecs();
        return (errorCode == null) ? (!invalidFilterElementToErrorMap.isEmpty()) :
                invalidFilterElementToErrorMap.values().contains(errorCode);
    }




    /**
     * Sets filter spec string. String is assumed to be delimited, in which case filter delimiter should be
     * set prior to setting filter spec string.
     * @param filterSpec That part of the filter containing the information used to filter objects, or
     * <code>null</code>.
     * @exception WTPropertyVetoException When vetoable property listener vetoes change.
     */
    @Override
    public void setFilterSpec(String filterSpec)
            throws WTPropertyVetoException {
        //Setting cached validated filter specs and invalid filter specs to stale (lazy load).
        cachedValidFilterSpecs = null;
        // Null marks the invalid map as stale, but getInvalidFilterSpecs tests only
        // cachedValidFilterSpecs, so both must be cleared together or a null map could be
        // returned.
        cachedInvalidFilterSpecs = null;

            //Internal filter spec property setter always leaves string that is either trimmed or null.
        if (filterSpec == null) {
            super.setFilterSpec(null);
        } else {
            filterSpec = filterSpec.trim();
            super.setFilterSpec(filterSpec.isEmpty() ? null : filterSpec);
        }
    }




    /**
     * Set filter spec string with input delimiter.  Replaces all instances of the
     * input delimiter in the filter spec with the filter's own internal filter spec
     * delimiter.  Assumes input delimiter is consistent throughout <code>filterSpec</code>.
     * @param filterSpec That part of the filter containing the information used to filter objects, or
     * <code>null</code>.
     * @param inputDelimiter Delimiter used to parse <code>filterSpec</code> into its constituent elements,
     * a.k.a. the filter spec.
     * @exception WTException When unable to veto modification of object.
     */
    public void setFilterSpec(String filterSpec, String inputDelimiter)
            throws WTException {
        try {
            // Only when the delimiters differ is the spec rewritten; equal delimiters store the
            // text as given.
            if (getFilterDelimiter().equals(inputDelimiter)) {
                setFilterSpec(filterSpec);
            } else {
                setFilterSpec(replaceAll(filterSpec, inputDelimiter, getFilterDelimiter()));
            }
        } catch (WTPropertyVetoException wtPropertyVetoException) {
            throw new WTException(wtPropertyVetoException);
        }
    }




    /**
     * Set filter spec elements into the persisted filter spec string representation.
     * @param filterSpecElements Filter spec elements or <code>null</code>.
     * @exception WTException When unable to veto modification of object.
     */
    public void setFilterSpecs(Collection<String> filterSpecElements)
            throws WTException {
        try {
            //Setters must always leave string that is either trimmed or null.
            if ((filterSpecElements == null) || filterSpecElements.isEmpty()) {
                setFilterSpec(null);
            } else {
                // Elements are joined with the current delimiter, so the delimiter must be set
                // before this call.
                String filterSpec = concatenate(filterSpecElements, getFilterDelimiter());
                // A collection of only empty strings concatenates to "", which is stored as null.
                if (!filterSpec.isEmpty()) {
                    setFilterSpec(filterSpec);
                } else {
                    setFilterSpec(null);
                }
            }
        } catch (WTPropertyVetoException wtPropertyVetoException) {
            throw new WTException(wtPropertyVetoException);
        }
    }




    /**
     * Removes filter spec elements based on their corresponding status: Non accessible (object exists, but
     * is not accessible/ visible) or non-existent (object does not exist, is null or not of expected type).
     * @param invalidFilterCode Invalid filter code that is used to decide whether an invalid filter element
     * should be removed. Remove all invalid elements if <code>invalidFilterCode</code> is <code>null</code>.
     * @return True if element(s) were removed from filter.
     * @exception WTException When unable to veto modification of object.
     */
    public boolean cleanseInvalidFilterElements(InvalidFilterElementCode invalidFilterCode)
            throws WTException {
        Map<String, InvalidFilterElementCode> invalidFilterElementToErrorMap = getInvalidFilterSpecs();
        if (invalidFilterElementToErrorMap.isEmpty()) {
            return false;
        }
        Set<String> validFilterSpecs = getValidFilterSpecs();
        List<String> unprocessedFilterSpecs = split(getFilterSpec(), getFilterDelimiter(), false);
        List<String> processedFilterSpecs = new ArrayList<String>(unprocessedFilterSpecs.size());
        boolean removedFilterSpecs = false;
        // Walks the split list rather than the set so kept elements keep their order and any
        // duplicates.
        for (String filterElement : unprocessedFilterSpecs) {
            if (validFilterSpecs.contains(filterElement)) {
                processedFilterSpecs.add(filterElement);
            } else {
                // An element that is neither valid nor in the invalid map has a null code, so it
                // is removed only when invalidFilterCode is null.
                if ((invalidFilterCode == null) || invalidFilterCode.equals(invalidFilterElementToErrorMap.get(filterElement))) {
                    removedFilterSpecs = true;
                } else {
                    processedFilterSpecs.add(filterElement);
                }
            }
        }

        if (removedFilterSpecs) {
            // Rewriting the spec clears both caches, so later reads validate again.
            setFilterSpecs(processedFilterSpecs);
        }
        return removedFilterSpecs;
    }




    /**
     * Checks whether the filter spec is populated (non-null).
     * @return <code>true</code> if filter spec is non-null, <code>false</code>
     * if filter spec is null.
     */
    public boolean isFilterPopulated() {
        return (getFilterSpec() != null);
    }


	
	
    /**
     * Checks to see if one filter has equivalent filtering data to another.
     * Tests include comparing the following: Classes, includeFilter boolean, filter delimiter, filteredStatus, and filterSpec strings.
     * @param otherFilter Compared filter.
     * @return True if filters have equivalent filtering data.
     */
    public boolean isEquivalent(IncludeOrExcludeStringFilter otherFilter) {
        // getFilteredStatus and getFilterDelimiter are dereferenced on the other filter, so both
        // must be non-null there.
        if ((otherFilter == null) || !otherFilter.getClass().equals(getClass()) ||
                (otherFilter.isIncludeFilter() != isIncludeFilter()) || !otherFilter.getFilteredStatus().equals(getFilteredStatus()) ||
                !(otherFilter.getFilterDelimiter().equals(getFilterDelimiter()))) {
            return false;
        }

        if (otherFilter.getFilterSpec() == null) {
            return getFilterSpec() == null;
        } else {
            // Specs are compared as stored strings; the same elements in another order count as
            // not equivalent.
            return ((otherFilter.getFilterSpec()).equals(getFilterSpec()));
        }
    }


	
    /**
     * Returns a JSON string representing the filter, encoded with the filter type.
     * @return JSON string representing the filter, encoded with the filter type.
     * @exception WTException When JSON encoding fails.
     */
    public String getJSON()
            throws WTException {
        try {
            JSONStringer jsonStringer = new JSONStringer();
            jsonStringer.object();
            jsonStringer.key(TYPE_KEY).value(getFilterType());

            jsonStringer = getJSON(jsonStringer);
            jsonStringer.endObject();
            return jsonStringer.toString();
        } catch (JSONException jsonException) {
            throw new WTException(jsonException);
        }
    }


	
	
    /**
     * Returns filter in JSON string representation.
     * @param jsonStringer Object for the recording JSON string of filter values,
     * opened within filter. Method does not open and close object and array elements
     * (i.e., calls are written in the parent method).
     * @return Object storing JSON string of filter values.
     * @exception WTException When JSON encoding fails.
     */
	protected JSONStringer getJSON(JSONStringer jsonStringer)
            throws WTException {
        try {
            jsonStringer.key("includeFilter").value(isIncludeFilter());
            jsonStringer.key("filterSpec").value(getFilterSpec());
            jsonStringer.key("filterDelimiter").value(getFilterDelimiter());
            jsonStringer.key("classSpec").value(getClassSpec());
            jsonStringer.key("filteredStatus").value(getFilteredStatus().toString());
            return jsonStringer;
        } catch (JSONException jsonException) {
            throw new WTException(jsonException);
        }
    }




    /**
     * Populates filter from JSON string representation.  JSON string
     * must be encoded with the filter type.
     * @param jsonString JSON string containing filter data and filter type.
     * @exception WTException When JSON parsing fails or JSON string type
     * attribute does not match filter type.
     */
    public void setJSON(String jsonString)
            throws WTException {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // The type key is required; getString throws JSONException when it is missing, which
            // is rethrown as WTException.
            if (!jsonObject.getString(TYPE_KEY).equals(getFilterType())) {
                throw new WTException("wt.fc.fcResource", "35", new Object[]{TYPE_KEY, getFilterType()});
            }

            setJSON(jsonObject);
        } catch (JSONException jsonException) {
            throw new WTException(jsonException);
        }
    }




    /**
     * Populates filter from JSON object that has been opened to the
     * level of the filter. Object is not closed.
     * @param jsonObject JSON object containing complete hierarchy of filter elements.
     * @exception WTException when JSON parsing fails.
     */
    protected void setJSON(JSONObject jsonObject)
            throws WTException {
        try {
                //includeFilter setters always leave Object that is either true or false.
            setIncludeFilter(getJSONBoolean(jsonObject, "includeFilter", DEFAULT_INCLUDE_FILTER));
            // The filter spec is set before the delimiter, so the text is stored as given and not
            // re-split; both caches are cleared by the later setter too.
            setFilterSpec(getJSONString(jsonObject, "filterSpec", DEFAULT_FILTER_SPEC));
            setFilterDelimiter(getJSONString(jsonObject, "filterDelimiter", DEFAULT_FILTER_DELIMITER));
            // A missing or null classSpec clears the class filter, making every object under the
            // root class filterable.
            setClassSpec(getJSONString(jsonObject, "classSpec", DEFAULT_CLASS_SPEC));
            setFilteredStatus(FilteredStatus.toFilteredStatus(
                    getJSONString(jsonObject, "filteredStatus", DEFAULT_FILTER_STATUS)));
        } catch (Exception exception) {
            throw new WTException(exception);
        }
    }




    /**
     * Convenience method for obtaining JSON boolean. Uses default value if key is not present.
     * @param jsonObject JSON Object being queried.
     * @param key Key of value being queried.
     * @param defaultValue Default value if no JSON value.
     * @return Boolean value from JSON object.
     * @exception JSONException When JSON getters fail.
     */
    private static Boolean getJSONBoolean(JSONObject jsonObject, String key, Boolean defaultValue)
            throws JSONException {
        // Both absent keys and explicit JSON nulls fall back to the default.
        return ((jsonObject.has(key)) && !(jsonObject.isNull(key))) ? jsonObject.getBoolean(key) : defaultValue;
    }




    /**
     * Convenience method for obtaining JSON string. Uses default value if key is not present.
     * @param jsonObject JSON Object being queried.
     * @param key Key of value being queried.
     * @param defaultValue Default value if no JSON value.
     * @return String value from JSON object.
     * @exception JSONException When JSON getters fail.
     */
    private static String getJSONString(JSONObject jsonObject, String key, String defaultValue)
            throws JSONException {
        return ((jsonObject.has(key)) && !(jsonObject.isNull(key))) ? jsonObject.getString(key) : defaultValue;
    }




    /**
     * Parses class spec and loads it into cache. Cache know whether classes being specified are
     * to be included and whether to filter them in or filter them out.
     */
    private void validateAndLoadClassSpecCache() {
        List<String> classNames = split(getClassSpec(), FILTERABLE_CLASSES_DELIMITER, false);
        cachedfilterableClassesMap = new HashMap<Class<?>, Boolean>(classNames.size());
        includeFilterableClasses = true;  //Defaulted value when no boolean is provided.

        if (classNames.isEmpty()) {
            return;
        }

        // Only the first element can be the include flag, case-insensitive; "TRUE,wt.part.WTPart"
        // is read as include=true with one class.
        String filterableClassesTypeString = classNames.get(0).toLowerCase();
        if (filterableClassesTypeString.equals("true") || filterableClassesTypeString.equals("false")) {
            //First element is a filter boolean: First element will not be used.
            includeFilterableClasses = filterableClassesTypeString.equals("true");
            // The list from split is modifiable, so the flag can be dropped in place before the
            // class names are loaded.
            classNames.remove(0);
        }
        for (String className : classNames) {
            if (className == null) {
                continue;
            }
            try {
                // Unloadable names are skipped silently, so a spec such as "true,no.such.Class"
                // loads no classes.
                Class<?> cachedClass = Class.forName(className);
                cachedfilterableClassesMap.put(cachedClass, true);
            } catch (Throwable ignored) {
            }
        }
        // With no loaded classes the map is empty and isFilterableClass returns true early, so
        // this flag value is not consulted for matching.
        if (cachedfilterableClassesMap.isEmpty()) {
            includeFilterableClasses = false;
        }
    }




    /**
     * Parses filter spec and loads it into cache. Checking filter spec validity requires
     * the filter concrete implementation.
     */
    private void validateAndLoadFilterSpecCache() {
        //Initially assuming that all elements are valid, and removing invalid elements at end of method.
        cachedValidFilterSpecs = new HashSet<String>(split(getFilterSpec(), getFilterDelimiter(), false));
        // Subclasses are promised a never-empty collection, so an empty spec skips validation
        // entirely and ends with no invalid elements.
        try {
            cachedInvalidFilterSpecs = (cachedValidFilterSpecs.isEmpty()) ? null : validateFilterSpecs(cachedValidFilterSpecs);
        } catch (RuntimeException e) {
            // A validation that fails leaves nothing cached, so the next read validates again.
            cachedValidFilterSpecs = null;
            throw e;
        }
        // validateFilterSpecs may return the same set it was given, so when a subclass hands back
        // null here only the invalid map is null; this check rebuilds the valid set only if the
        // field itself was cleared.
        if (cachedValidFilterSpecs == null) {
            //Internal filter specs property getter always leaves string that is either trimmed or null.
            cachedValidFilterSpecs = new HashSet<String>(split(getFilterSpec(), getFilterDelimiter(), false));
        }
        if ((cachedInvalidFilterSpecs == null) || cachedInvalidFilterSpecs.isEmpty()) {
            cachedInvalidFilterSpecs = EMPTY_IMMUTABLE_MAP;
        } else {
            //Removing invalid elements from validated filter elements.
            cachedValidFilterSpecs.removeAll(cachedInvalidFilterSpecs.keySet());
            cachedInvalidFilterSpecs = Collections.unmodifiableMap(cachedInvalidFilterSpecs);
        }
        // Wrapping last means callers of getValidFilterSpecs cannot change the cache;
        // setFilterSpec or setFilterDelimiter drops it and the next read rebuilds it.
        cachedValidFilterSpecs = Collections.unmodifiableSet(cachedValidFilterSpecs);
    }




    /**
     * Splits text into its constituent elements, based on the provided delimiter. Optionally whitespace-only elements
     * can be returned.  Element values, if not <code>null</code> or empty, are returned as is (not trimmed).
     * @param inputString Input string to be split.
     * @param delimiter Delimiter separating object elements in <code>inputString</code>.
     * @param keepWhitespace If <code>true</code>, return all elements (including spaces) between each delimiter pairing;
     * if <code>false</code>, remove whitespace-only elements.
     * @return Modifiable List of the elements of <code>inputString</code>.
     */
    protected static List<String> split(String inputString, String delimiter, boolean keepWhitespace) {
        if ((inputString == null) || inputString.isEmpty()) {
            return new ArrayList<String>((int) 0);
        }

        List<String> splitValues = new ArrayList<String>();
        int delimiterIndex = 0;
        int lastDelimiterIndex = 0;
        while (delimiterIndex >= 0) {
            // indexOf with an empty delimiter returns the current index each time, so callers must
            // pass a non-empty delimiter.
            delimiterIndex = inputString.indexOf(delimiter, lastDelimiterIndex);
            String elementValue = (delimiterIndex < 0) ? inputString.substring(lastDelimiterIndex) :
                    inputString.substring(lastDelimiterIndex, delimiterIndex);

            //Input text elements are whitespace trimmed before testing that non-whitespace strings do not
            //constitute the element's value, but whitespace-only elements are only included
            //if configured and typically untrimmed.
            if (keepWhitespace || !(elementValue.trim().isEmpty())) {
                // Elements are kept untrimmed, so " a" and "a" are distinct filter spec elements.
                splitValues.add(elementValue);
            }
            // When no delimiter was found, delimiterIndex is -1 and the loop ends after adding the
            // last element. Example: "a,,b" with "," yields [a, b] unless keepWhitespace keeps the
            // empty middle.
            lastDelimiterIndex = delimiterIndex + delimiter.length();
        }
        return splitValues;
    }




    /**
     * Returns concatenation of the string elements in <code>collection</code>. An empty string
     * is returned if <code>collection</code> is <code>null</code> or empty.
     * @param collection Collection of strings, if non empty.
     * @param delimiter Delimiter placed between elements; <code>null</code> is treated as empty.
     * @return Concatenation of <code>collection's</code> elements, delimited by
     * <code>delimiter</code>. An empty string is returned if <code>collection</code>
     * is <code>null</code> or empty.
     */
    protected static String concatenate(Collection<String> collection, String delimiter) {
        if ((collection == null) || collection.isEmpty()) {
            return EMPTY_STRING;
        }

        if (delimiter == null) {
            delimiter = EMPTY_STRING;
        }

        StringBuilder stringBuilder = new StringBuilder(30 * collection.size());
        for (String string : collection) {
            // The check uses builder length, so a leading null or empty element adds no delimiter;
            // ["", "b"] gives "b" rather than ",b".
            if (stringBuilder.length() > 0) {
                stringBuilder.append(delimiter);
            }
            if (string != null) {
                stringBuilder.append(string);
            }
        }
        return stringBuilder.toString();
    }




    /**
     * Replaces all occurrences of the sequence <code>delimiterToReplace</code> with the sequence
     * <code>replacementDelimiter</code> for all occurrences of the former in <code>inputString</code>.
     * @param inputString Text containing delimiter elements to be replaced.
     * @param delimiterToReplace Sequence to be replaced.
     * @param replacementDelimiter Replacing sequence of delimiter.
     * @return Input string with replaced elements.
     */
    protected static String replaceAll(String inputString, String delimiterToReplace, String replacementDelimiter) {
        if ((inputString == null) || (inputString.isEmpty()) || (delimiterToReplace == null) || (delimiterToReplace.isEmpty())) {
            return inputString;
        }

        // keepWhitespace is true here so empty and blank elements survive and the element count is
        // preserved; "a;;b" with ";" to "," gives "a,b", because concatenate skips the delimiter
        // before a leading empty piece only.
        List<String> filterSpecElements = split(inputString, delimiterToReplace, true);
        // A single element means the delimiter never appears, so the input is returned unchanged.
        if (filterSpecElements.isEmpty() || (filterSpecElements.size() == 1)) {
            return inputString;
        }

            //If inputString is not empty and contains delimiterToReplace and filter spec
            //contains at least one delimiter, the operation should be successful.  No need
            //to catch exceptions for invalid delimiters and such, since all will be non-null.
        return concatenate(filterSpecElements, replacementDelimiter);
    }




    /**
     * Validates OID strings and returns their corresponding invalid filter spec element status:
     * Non accessible (object exists, but is not accessible/ visible), non-existent (object
     * does not exist, is null or not of expected type).
     * @param oidIdentifiers OID strings of referenced objects, or <code>null</code>.
     * @param expectedRoot Expected root class of OID string objects.  If null, then it is not applied.
     * @return Invalid filter element values and their corresponding status, or <code>null</code> if
     * all oids are valid.
     */
    protected static Map<String, InvalidFilterElementCode> validateOidStrings(Collection<String> oidIdentifiers,
                                                                              Class<?> expectedRoot) {
        if ((oidIdentifiers == null) || oidIdentifiers.isEmpty()) {
            return null;
        }

        Map<String, InvalidFilterElementCode> invalidOids = new HashMap<String, InvalidFilterElementCode>();
        try {
            //Maps each parsed OID to the filter spec element values referencing it.
            WTKeyedMap oidsToSearch = new WTKeyedHashMap(oidIdentifiers.size());
            for (String oidString : oidIdentifiers) {
                if ((oidString == null) || oidString.isEmpty()) {
                    continue;
                }
                // Duplicate strings for one object map to a single identifier, so each set holds
                // every element text that names it.
                ObjectIdentifier oid = parseOidString(oidString, expectedRoot);
                if (oid == null) {
                    // Strings that fail to parse or fall outside expectedRoot are marked
                    // non-existent without any lookup.
                    invalidOids.put(oidString, InvalidFilterElementCode.NON_EXISTENT);
                    continue;
                }

                //Storing all element values to get filter spec for element value.
                Set<String> oidValues = (Set<String>) oidsToSearch.get(oid);
                if (oidValues == null) {
                    oidValues = new HashSet<String>(3);
                    oidsToSearch.put(oid, oidValues);
                }
                oidValues.add(oidString);
            }

            //Checking object existence.
            WTSet surrogateExistingObjects = PersistedCollectionHelper.service.filterObjects(
                    oidsToSearch.wtKeySet(), false);
            WTSet nonExistentObjects = new WTHashSet(oidsToSearch.size());
            nonExistentObjects.addAll(oidsToSearch.wtKeySet());
            nonExistentObjects.removeAll(surrogateExistingObjects);
            addToInvalidOids(nonExistentObjects, InvalidFilterElementCode.NON_EXISTENT,
                    oidsToSearch, invalidOids);

            // When nothing exists, every parsed OID has already been marked non-existent above.
            if (surrogateExistingObjects.isEmpty()) {
                //No found objects: Returning parsed invalid OIDs.
                return invalidOids.isEmpty() ? null : invalidOids;
            }

            //Checking visible objects.
            WTSet surrogateVisibleObjects = null;
            // The flag returned here is the previous enforcement state, which the finally block
            // restores even if the lookup throws.
            boolean originalAccessControl = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                surrogateVisibleObjects = PersistedCollectionHelper.service.filterObjects(
                        surrogateExistingObjects, true);
            } finally {
                //Restoring access enforcement for current thread/context.
                SessionServerHelper.manager.setAccessEnforced(originalAccessControl);
            }
            // After this, surrogateExistingObjects holds only objects that exist but were not
            // returned by the visible-object lookup.
            surrogateExistingObjects.removeAll(surrogateVisibleObjects);

            //Adding invalid elements to map.
            addToInvalidOids(surrogateExistingObjects, InvalidFilterElementCode.NON_ACCESSIBLE,
                    oidsToSearch, invalidOids);
        } catch (Throwable ignored) {
        }

        // Any failure above is swallowed, so a partly filled map or null can be returned.
        return invalidOids.isEmpty() ? null : invalidOids;
    }




    /**
     * Adds the filter spec element values referencing the given objects, with the given
     * invalid filter spec element status, to the result map.
     * @param invalidOids The invalid objects.
     * @param invalidCode Invalid code corresponding to invalid oid's.
     * @param invalidOidToIdentifiers Map of OIDs to the filter spec element values referencing them.
     * @param invalidIdentifiers Map receiving the invalid filter spec element values and their status.
     */
    @SuppressWarnings("unchecked")
    private static void addToInvalidOids(WTCollection invalidOids, InvalidFilterElementCode invalidCode,
                                         WTKeyedMap invalidOidToIdentifiers, Map<String, InvalidFilterElementCode> invalidIdentifiers) {
        Iterator<?> referenceIterator = invalidOids.referenceIterator();
        while (referenceIterator.hasNext()) {
            ObjectReference oidReference = (ObjectReference) referenceIterator.next();
            Set<String> identifierElementValues = (Set<String>) invalidOidToIdentifiers.get((ObjectIdentifier) oidReference.getKey());
            // Every element text naming the object gets the same code, so "OR:wt.part.WTPart:5"
            // and "wt.part.WTPart:5" are both reported.
            for (String elementValue : identifierElementValues) {
                invalidIdentifiers.put(elementValue, invalidCode);
            }
        }
    }




    /**
     * Parse's an OID string and returns its corresponding OID identifier.
     * @param oidString OID string referencing object; never <code>null</code> or empty.
     * @param objectRootClass OID string class must be an instance of this class.  If null, then it is not applied.
     * @return ObjectIdentifier version of OID string or <code>null</code>.
     */
    protected static ObjectIdentifier parseOidString(String oidString, Class<?> objectRootClass) {
        try {
            // Example: "OR:wt.part.WTPart:234" gives three tokens, "wt.part.WTPart:23" two; the
            // class is always second to last and the id last.
            String[] tokens = oidString.split(OID_STRING_SEPARATOR);
            //Checking empty string element and mising separator.
            if ((tokens.length < 2) || (tokens.length > 3)) {
                return null;
            }
            //Checking non-OR prefix.
            if ((tokens.length == 3) && !(tokens[0].equalsIgnoreCase(OID_STRING_PREFIX))) {
                return null;
            }

            String typeName = tokens[tokens.length - 2].trim();
            Class<?> typeClass = Class.forName(typeName);
            if ((objectRootClass != null) && !(objectRootClass.isAssignableFrom(typeClass))) {
                return null;
            }

            // Any parse, class-loading or number error falls to the catch below and gives null.
            return ObjectIdentifier.newObjectIdentifier(typeClass, Long.parseLong(tokens[tokens.length - 1].trim()));
        } catch (Throwable ignored) {
        }

        return null;
    }




    /**
     * Extracts ObjectIdentifier from a reference.
     * @param referenceObject Reference with key of ObjectIdentifier or another key type.
     * @return ObjectIdentifier of the reference or <code>null</code> if the reference or its key is <code>null</code>.
     */
    protected static ObjectIdentifier getObjectIdentifier(WTReference referenceObject) {
        ObjectIdentifier oid = null;
        if (referenceObject == null) {
            return oid;
        }
        
        QueryKey objectKey = referenceObject.getKey();
        if (objectKey == null) {
            return oid;
        }
        
        if (objectKey instanceof ObjectIdentifier) {
            oid = (ObjectIdentifier) objectKey;
        } else {  //Extracting OID from full object.
            // For a non-OID key the referenced object is loaded to get its identifier.
            oid = PersistenceHelper.getObjectIdentifier(referenceObject.getObject());
        }
        return oid;
    }




    /**
     * Returns the master OID strings for which at least one iteration is found by the query.
     * @param oidStrings OID strings of master objects.
     * @return OID strings of the found masters, or <code>null</code> if none is found.
     */
    protected static Set<String> checkMasterAccess(Collection<String> oidStrings) {
        if ((oidStrings == null) || oidStrings.isEmpty()) {
            return null;
        }

        Set<String> validMasterOidStrings = new HashSet<String>(oidStrings.size());
        //Converting OID strings into Object References. Storing all String element values
        //referencing each object.
        WTKeyedMap objectsToSearch = new WTKeyedHashMap(oidStrings.size());
        for (String oidString : oidStrings) {
            ObjectReference objectReference;
            try {
                // Strings that cannot be parsed are skipped rather than reported.
                objectReference = ObjectReference.newObjectReference(
                        ObjectIdentifier.newObjectIdentifier(oidString));
            } catch (Throwable ignored) {
                continue;
            }
            Set<String> oidReferenceElementValues = (Set<String>) objectsToSearch.get(objectReference);
            if (oidReferenceElementValues == null) {
                oidReferenceElementValues = new HashSet<String>(3);
                objectsToSearch.put(objectReference, oidReferenceElementValues);
            }

            oidReferenceElementValues.add(oidString);
        }

        WTCollection objectsOfInterest = objectsToSearch.wtKeySet();
        if (objectsOfInterest.isEmpty()) {
            return null;
        }

        try {
            //Querying the iterations of the masters: One select per master class, combined with UNION ALL.
            CompoundQuerySpec compoundQuerySpec = new CompoundQuerySpec();
            compoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);

            //Iterating through Object References, based on whatever their underlying class is.
            Iterator<?> classIterator = objectsOfInterest.classIterator();
            while (classIterator.hasNext()) {
                Class<?> filteredClass = (Class<?>) classIterator.next();
                Class<?> filteredMasterClass;
                try {
                    // Classes without an "iteration" role are skipped, so their strings are never
                    // returned as valid.
                    filteredMasterClass = WTIntrospector.getClassInfo(filteredClass).
                            getOtherSideRole("iteration").getValidClass();
                } catch (WTIntrospectionException wtIntrospectionException) {
                    //No iteration class type.
                    continue;
                }
                // Only identifiers of exactly this class are taken, because each class gets its
                // own subquery.
                WTSet masterIds = (WTSet) objectsOfInterest.subCollection(filteredClass, false);

                //Appending subquery to compound query.
                QuerySpec classQuerySpec = new QuerySpec();
                int indexOfClass = classQuerySpec.appendClassList(filteredMasterClass, false);
                // Selects the master reference of each matching iteration; UNION ALL may repeat a
                // master, which the result set absorbs.
                classQuerySpec.appendSelectReference(MASTER_OID, indexOfClass, true);
                SearchCondition classCondition = new SearchCondition(filteredMasterClass,
                        MASTER_REFERENCE, masterIds.toIdArray());
                classQuerySpec.appendWhere(classCondition, new int[]{indexOfClass});

                compoundQuerySpec.addComponent(classQuerySpec);
            }

            //Retrieving the referenced masters.
            WTSet returnedObjects = (WTSet) PersistenceHelper.manager.find(compoundQuerySpec, new WTHashSet(
                    objectsOfInterest.size()));

            //Adding oid string values associated with ObjectReferences retrieved as referenced by the input oid strings.
            for (WTReference objectReference : (Iterable<WTReference>) returnedObjects) {
			    // Each returned master maps back to every input string that named it.
			    validMasterOidStrings.addAll((Set<String>) objectsToSearch.get(objectReference));
            }
        } catch (Throwable ignored) {
        }

        // Errors during the query are swallowed, leaving whatever was collected, or null when
        // nothing was.
        return validMasterOidStrings.isEmpty() ? null : validMasterOidStrings;
    }

}
