/*
 * Describes one collection request: an integer collected-as key that picks what to gather, a
 * Scope, optional comma-separated expandable and non-expandable type strings, and an optional set
 * of feature strings. Identity rests only on the key: equals and hashCode ignore scope, types and
 * features, so a HashSet or map holds at most one request per key. Most of the class is public key
 * constants and feature-name constants that callers pass to the constructor and to addFeature.
 */
package wt.navigation;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * CollectionRequest holds the configuration parameters of a single collection request.
 * Requests are equal when they share the same collected-as key.
 */
public class CollectionRequest implements Serializable {
	
	/**
	 * Enum defining SCOPE reference in given collection request.
	 * SCOPE value defines which objects should be returned in collection scope.
	 */
	public static enum Scope{ONLY_SEEDS, ALL};
	
	/**
	 * This is the sole basis of equals and hashCode, and nothing here changes it after
	 * construction, so a request's hash stays stable while it sits in a hash set.
	 */
	private int collectedAsKey;
	private Scope scope;
	/**
	 * This field may be null until addFeature or setFeatures supplies a set; a set passed in is
	 * stored by reference, not copied, so the caller's later changes show through.
	 */
	private Set<String> features;
	/**
	 * Both type strings stay null unless set; nothing in this class parses or checks them.
	 */
	private String notExpandableTypes;
	private String expandableTypes;
	
	public CollectionRequest(int collectedAsKey) {
		// Defaults to Scope.ALL with no features, so features stays null.
		this(collectedAsKey, Scope.ALL, null);
	}
	
	public CollectionRequest(int collectedAsKey, Scope scope) {
		this(collectedAsKey, scope, null);
	}
	
	/**
	 * scope may be passed as null; nothing here substitutes a default in that case.
	 */
	public CollectionRequest(int collectedAsKey, Scope scope, Set<String> features) {
		this.collectedAsKey = collectedAsKey;
		this.scope = scope;
		this.features = features;
	}
	
	public int getCollectedAsKey(){
		return collectedAsKey;
	}
	
	public Scope getScope() {
		return scope;
	}
	
	public void setScope(Scope scope) {
		this.scope = scope;
	}
	
	/**
	 * @param expandableTypes - list of comma separated types with WildCard 
	 */
	public void setExpandableTypes(String expandableTypes){
		this.expandableTypes = expandableTypes;
	}
	
	public String getExpandableTypes(){
		return expandableTypes;
	}
	
	/**
	 * @param notExpandableTypes comma separated list of type names
	 */
	public void setNotExpandableTypes(String notExpandableTypes){
		this.notExpandableTypes = notExpandableTypes;
	}
	
	public String getNotExpandableTypes(){
		return notExpandableTypes;
	}
	
	public void setFeatures(Set<String> features) {
		this.features = features;
	}
	
	public void addFeature(String feature) {
		// The set is created lazily on the first feature, so a request built without features gets
		// a HashSet here; adding the same feature twice leaves one entry.
		if(features == null) {
			features = new HashSet<>();
		}
		features.add(feature);
	}
	
	/**
	 * Returns the stored set itself, or null when no feature was ever given, so callers that
	 * iterate must handle null.
	 */
	public Set<String> getFeatures() {
		return features;
	}
	
	public String toString() {
		// Each field starts on a new line, and unset values print as null.
		return "\ncollected as key=" + getCollectedAsKey() +	"\nscope=" + getScope() + "\nexpandable types=" + getExpandableTypes()
				+ "\nnot expandable types=" + getNotExpandableTypes() + "\nfeatures=" + getFeatures();
	}
	
	/**
	 * Using the key itself as the hash keeps it consistent with equals: two requests with key 8
	 * and different scopes both hash to 8 and compare equal.
	 */
	public int hashCode() {
		return collectedAsKey;
	}

	public boolean equals(Object object) {
		// A subclass instance with the same key also compares equal, since instanceof accepts
		// subclasses.
		return (object instanceof CollectionRequest) && ((CollectionRequest) object).getCollectedAsKey() == getCollectedAsKey();
	}
	

	/**
	 * Each key constant from here through PART_LIST_TO_EPMDOCUMENT holds a distinct value, so a
	 * request built from one of them equals only other requests built from that same constant.
	 */
	public static int FAMILY_GENERICS = 6;
	public static int FAMILY_INSTANCES = 5;
	public static int FAMILY = 11;

	public static int CAD_RELATED_WTPARTS = 8;
	public static int CAD_RELATED_DRAWINGS = 4;
	public static int ASSOCIATED_REPRESENTATION = 50;
	public static int ASSOCIATED_SOURCE = 51;
	
	public static int PUBLISHED_CONTENT = 601;
	
	public static int WTPART_RELATED_CADS = 9;
	public static int WTPART_RELATED_WTDOCUMENTS = 10;
	
	//dependents collection keys
	public static int REQUIRED_DEPENDENTS = 1;
	public static int WTPART_DEPENDENTS = 2; //based on part dependency
	public static int OPTIONAL_DEPENDENTS = 3;
	
	
	/**
	 * These keys differ from REQUIRED_DEPENDENTS and OPTIONAL_DEPENDENTS, so a request for one of
	 * them never compares equal to a request with key 1 or 3.
	 */
	public static int REQUIRED_MEMBER_DEPENDENTS = 101;
	public static int REQUIRED_REF_DEPENDENTS = 102;
	public static int REQUIRED_VARIANT_DEPENDENTS = 103;
	public static int OPTIONAL_MEMBER_DEPENDENTS = 3001;
	public static int OPTIONAL_REF_DEPENDENTS = 3002;
	public static int OPTIONAL_VARIANT_DEPENDENTS = 3003;
	
	public static int WTPART_MEMBERS = 800;
	public static int WTPARTMASTER_SUBSTITUTE = 807;
	public static int WTPARTMASTER_ALTERNATE = 808;
	public static int PSB_WTPART_RELATED_WTDOCUMENTS = 810;
	
	//where-used collection keys
	public static int CAD_WHERE_USED = 112;
	public static int WTPART_WHERE_USED = 113;
	public static int WTDOC_WHERE_USED = 114;

	
	/**
	 * Zero is a valid key here, so 0 cannot serve as an unset marker for collectedAsKey.
	 */
	public static int WTDOC_DEPENDENTS = 0;
	public static int WTDOC_RELATED_WTPART = 801;
	public static int WTDOC_ASSOCIATED_WTDOCS = 811;
	public static int WTDOC_ASSOCIATED_BY=812;
	public static int WTPART_RELATED_AML=830;
	public static int WTPART_RELATED_AVL=840;
	
	public static int WTPART_SUBSTITUTE_VERSION = 883;
	public static int WTPART_ALTERNATE_VERSION = 884;
	public static int WTPART_WP_SUBSTITUTE_VERSION = 885;
	public static int FEATURED_WTPART_ALTERNATE = 809;
	public static int WTPART_SUBSTITUTE = 803;
	
	//PV interfaces collection keys
	public static int OPTION_TO_CHOICES = 28601; 
	public static int CHOICE_TO_OPTION = 28602;
	public static int RULEMEMBER_TO_RULE = 28603;
	public static int RULE_TO_RULEMEMBER = 28604;
	public static int EXPRESSIONMEMBER_TO_RULE = 28605;
	public static int RULE_TO_EXPRESSIONMEMBER = 28606;
	public static int ATORULES_FOR_GIVEN_CONTEXT = 28607;

	//Schematic collection keys
	public static int BOARD_SCHEMATIC = 6001;
	public static int SCHEMATIC_BOARD = 6002;
	public static int BOARD_DERIVED = 6003;
	public static int DERIVED_BOARD = 6004;
	public static int SCHEMATIC_DERIVED = 6005;
	public static int DERIVED_SCHEMATIC = 6006;
	public static int UPSTREAM_DERIVED = 6007;
	public static int DOWNSTREAM_DERIVED = 6008;
	public static int GENERIC_INSTANCES = 6009;
	public static int INSTANCE_GENERICS = 6010;
	
	public static int PROMOTABLE_PROMOTION = 6011;
	public static int PROMOTION_PROMOTABLE = 6012;
	
	public static int WTPART_RELATED_NOTE = 300;
	
	// Collector keys for DD links
	public static int DD_WTPART_BY_REF_LINK = 7001;
	public static int WTPART_DD_BY_REF_LINK = 7002;
    
	public static int CHILDREN_BY_CONFIGURABLE_REVISION_LINK = 7003;
	public static int PARENTS_BY_CONFIGURABLE_REVISION_LINK = 7004;
	  
	public static int MODEL_ITEMS = 7005;

	public static int EPMDOC_BY_NAMING_CONVENTION = 8001;
	public static int WTPART_BY_NAMING_CONVENTION = 8002;
	public static int WTDOC_BY_NAMING_CONVENTION = 8003;
	
	public static int PART_TO_PARTLIST_DESCENDANT = 5004;
	public static int PART_LIST_TO_EPMDOCUMENT = 5005;
	
	
	/**
	 * Feature constants are the strings stored in the features set; since set membership is by
	 * string equality, callers should pass these constants rather than retyping the text.
	 */
	public final static String WTPART_USES_OCCURRENCE_FEATURE = "include_occurrences";
	public final static String WTPART_PATH_OCCURRENCE_FEATURE = "include_path_occurrences";
    public final static String WTPART_DATA_OCCURRENCE_FEATURE = "include_data_occurrences";
    public final static String WTPART_ALTERNATE_FEATURE = "include_alt_for";
    public final static String TRACE_BY_PATH_FEATURE = "trace_by_path";
    public final static String WITHOUT_CAD_MEMBERS_FEATURE = "do_not_include_dependencies_by_member_link";
    public final static String WITHOUT_CAD_REFERENCES_FEATURE = "do_not_include_dependencies_by_reference_link";
    public final static String WITHOUT_CAD_GENERICS_FEATURE = "do_not_include_required_generics";
    public final static String WITHOUT_CHECK_FOR_CHILDREN_FEATURE = "do_not_check_children";
    public final static String WITHOUT_CAD_WTDOCUMENTS_FEATURE = "do_not_include_required_wtdocuments";
    public final static String INCLUDE_MASTERS_FEATURE = "include_masters";
    public final static String INCLUDE_DRAWINGS_BY_CALCULATED_LINK = "include_drawings_by_calculated_link";
    public final static String EXCLUDE_ADJOINING_ESR_MEMBERS_FEATURE="exclude_adjoining_esr_members";
    
    public final static String ANNOTATION_DEFAULT_FEATURE = "annotation_default";
    public final static String ANNOTATION_ORIGINAL_FEATURE = "annotation_original";
    public final static String ANNOTATION_BOTH_FEATURE = "annotation_both";
    public final static String INCLUDE_ALL_VALID_ITERATIONS = "include_all_valid_iterations";
    
    public final static String WITHOUT_WTDOCUMENT_BY_DESCRIBELINK = "do_not_include_docs_by_describe_link";
    public final static String WITHOUT_WTDOCUMENT_BY_REFERENCELINK = "do_not_include_docs_by_reference_link";
    public final static String ANNOTATION_ANNOTATED_FEATURE = "annotation_annotated";
    public final static String DO_NOT_IGNORE_OPTIONAL_DUMMY_DEPENDENTS = "do_not_ignore_optional_dummy_dependencies";
    public final static String COMPONENT_IDENTIFIERS="component_identifiers";
    public final static String IGNORE_PARENTS_BY_REFERENCE_LINK_FEATURE = "ignore_parents_by_reference_link";
    
    public final static String STORED_TOP_PARENTS_FEATURE = "stored_top_parents";
    public final static String STORED_PARENTS_FEATURE = "stored_parents";
    
	public final static String MDA_ALL_FEATURE = "mda_all";
    
    public final static String USE_CACHE_WITHOUT_TRACING_AND_FILTERING="use_cache_only";
    
    public final static String DO_NOT_AUTO_CONFIGURE_RESULT_RULES_FILTER="do_not_auto_configure_result_rules_filter";
    
    public final static String UPDATE_CACHE_DURING_INCREMENTAL_REQUEST = "update_cache_during_incremental_request";
    
    public static final String FIND_IN_CACHE = "find_in_cache";
    
    public static final String FORCE_EXPAND_CHECK = "force_expand_check";
    
    public static final String INCLUDE_ALL_LATEST_ITERATIONS_FEATURE = "include_all_latest_iterations";
    public static final String APPLY_FILTER_BY_LATEST_VERSION_FEATURE = "apply_filter_by_latest_version";
    public static final String DO_NOT_APPLY_FILTER_BY_LATEST_VERSION_FEATURE = "do_not_apply_filter_by_latest_version";
    public static final String DO_NOT_INCLUDE_ASSOCIATED_BY_MODEL_ITEM_PART_LINK_FEATURE = "do_not_include_associated_by_model_item_part_link";
    
    public final static String DO_NOT_INCLUDE_IB_RULES_FOR_REQUIRED_FEATURE = "do_not_include_required_ib_rules";
    
    public static final String APPLY_DESIGN_CENTRICITY_FEATURE = "apply_design_centricity";
    public static final String APPLY_MODEL_CENTRICITY_FEATURE = "apply_model_centricity";
    public static final String DO_NOT_TRACE_COLLECTED_DRAWINGS_FEATURE = "do_not_trace_collected_drawings";
    public static final String VIRTUAL_UNITS_TESTING = "virtual_units_testing";
    /**
     * Joining two literals gives a compile-time constant, so this equals "wt.part.WTPart" and
     * behaves like the other string constants.
     */
    public static final String TRAFO_PAR_TYPE_TESTING = "wt.part." + "WTPart";
    
    public static final String CLONE = "_clone_";

    public static final String WTPART_ALTERNATE_REP = "wt.part.WTPartAlternateRep";
}
