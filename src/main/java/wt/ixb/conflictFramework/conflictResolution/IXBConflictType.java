/*
 * Defines the set of conflict kinds that import can raise, each kind a shared constant whose
 * display data comes from the IXBConflictRB resource bundle. A static initializer first builds the
 * base value set by handing three things to the inherited instantiateSet: the reflected
 * newIXConflict factory, the bundle name and a null locale. It then assigns every public constant
 * by looking up its key string in that set. String lookups, the default, copies of the set and
 * per-locale sets all read from that one base array, or from a cache keyed by Locale. The
 * constants are resolved against valueSet, so the set has to exist before any of them is assigned,
 * and the order inside the static block ensures this.
 */
package wt.ixb.conflictFramework.conflictResolution;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * This is the class for Conflict Type in Interoperability Framework. 
 * IXBConflictType is used to indicate the type of conflict. 
 * During the importing if any conflict happens, the conflict type needs to be set using
 * this class and a user decision needs to be asked to user. The user decision will suggest
 * how the conflict should be resolved.
 */
@SuppressWarnings("all")
public class IXBConflictType extends ConflictType implements Serializable {
       
    /**
     * Explicit serial version, so the stream identity of the class does not depend on a computed
     * default.
     */
    private static final long serialVersionUID = 1L;

    private static final String CLASSNAME = IXBConflictType.class.getName();
    /**
     * The same bundle name is written out again in initializeLocaleSet, which is where the set is
     * actually loaded, so a rename has to change both places.
     */
    private static final String CLASS_RESOURCE =
        "wt.ixb.conflictFramework.conflictResolution.IXBConflictRB";
   
    /**
     * Built once with a null locale in the static block. Every toIXBConflictType lookup and every
     * getIXConflictSet copy reads it, and valueSet() hands out this array itself.
     */
    private static final EnumeratedType[] valueSet;
    /**
     * Cache from Locale to its built set, created on the first getLocaleSet call rather than in
     * the static block.
     */
    private static Hashtable localeSets;
    
    /**
     * These blank finals have no initializer here, so each must be assigned exactly once in the
     * static block or the class does not compile. Each is resolved from the key string that spells
     * its own name.
     */
    public static final IXBConflictType DIFFERENT_LASTKNOWN_REPOSITORY,DEFAULT_IXB_CONFLICT,
                    FOLDER_NOT_FOUND,CABINET_NOT_FOUND,TEAM_NOT_FOUND,IBA_DEFINITION_NOT_FOUND,
                    BUSINESS_FIELD_NOT_FOUND,BUSINESS_FIELD_DATA_STRUCTURE_NOT_MATCHED,        
                    IBA_DEFINITION_INCONSISTENT,EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
                    EXISTING_OBJECT_IBA_TYPE_CONFLICT,EXISTING_OBJECT_IBA_UNIT_PRECISION_CONFLICT,
                    EXISTING_OBJECT_IBA_RATIO_DENOMINATOR_CONFLICT,
                    PROJECT_NOT_FOUND, NUMBER_EXISTS_WITH_DIFFERENT_UFID,
                    NAME_EXISTS_WITH_DIFFERENT_UFID,NOT_AUTHORIZED,MEASUREMENT_SYSTEM_NOT_EXIST,
                    QUANTITY_OF_MEASURE_NOT_EXIST,TYPE_DEFINITION_NOT_EXIST,TYPE_DEF_INSTANTIABLE_INCOMPARTIBLE,
                    IBA_VALUE_EXPECTED_FOR_TYPE_DEF,TYPE_CONSTRAINT_EXPECTED_FOR_TYPE_DEF,
                    EXTRA_TYPE_CONSTRAINT_FOR_TYPE_DEF,ICON_FILE_EXIST,GENERAL_ATTR_DIFF,
                    INCONSISTENT_LOGICAL_ID,DOMAIN_NOT_FOUND,ATTRIBUTE_ORGANIZATION_NOT_FOUND,
                    EXISTING_OBJECT_HAS_MORE_IBA_VALUE,EXISTING_OBJECT_HAS_FEWER_IBA_VALUE,
                    BUSINESS_ENTITY_NOT_EXIST,CLASSIFICATION_NODE_NOT_EXIST, CLASSIFICATION_STRUCT_REFERENCE_DIFF,
                    SECURED_INFO_CONFLICT,ORGANIZATION_NOT_FOUND, ORGANIZATION_SECURED_INFO_CONFLICT,
                    LC_TEMPLATE_NOT_FOUND,LC_STATE_NOT_FOUND,SET_STATE_DENIED,REASSIGN_LIFECYCLE_NOT_PERMITTED,
                    VERSION_NOT_FOUND,EXISTING_OBJECT_CONFLICT,NUMBER_NOT_FOUND_CONFLICT,
                    FOLDER_NOT_AUTHORIZED,FOLDER_MARKED_SECURED,CONTEXT_NOT_FOUND,VIEW_NOT_FOUND,
                    CONTAINER_MARKED_SECURED , SOLUTION_NOT_FOUND,PRINCIPAL_REF_SECURED_INFO_CONFLICT,
                    PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED,PRINCIPAL_REF_PARTICIPANT_NOT_FOUND, PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
                    PRINCIPAL_REF_PARTICIPANT_NOT_FOUND_RESOLUTIONSET_1, PRINCIPAL_REF_PARTICIPANT_NOT_FOUND_RESOLUTIONSET_2, PRINCIPAL_REF_PARTICIPANT_NOT_FOUND_RESOLUTIONSET_3,
                    PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT_RESOLUTIONSET_1, PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT_RESOLUTIONSET_2, PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT_RESOLUTIONSET_3,
           			PRINCIPAL_REF_SECURED_INFO_CONFLICT_RESOLUTIONSET_1, PRINCIPAL_REF_SECURED_INFO_CONFLICT_RESOLUTIONSET_2, PRINCIPAL_REF_SECURED_INFO_CONFLICT_RESOLUTIONSET_3,
           			PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_1, PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_2,
           			PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_3, PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_4,
           			OBJECT_REF_NOT_FOUND, SOURCING_CONTEXT_NOT_FOUND, NO_MODIFY_ACCESS_ON_OBJECT, NO_MODIFY_CONTENT_ACCESS_ON_OBJECT,CONTENT_ROLE_TYPE_NOT_FOUND,
           			NO_MODIFY_IDENTITY_ACCESS_ON_OBJECT,
           			AUTHORING_LANGUAGE_NOT_SPECIFIED,AUTHORING_LANGUAGE_NULL,
           			AUTHORING_LANGUAGE_INVALID,AUTHORING_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET,
           			TDE_LANGUAGE_NOT_SPECIFIED,TDE_LANGAUGE_INVALID,
           			TDE_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET,
           			TDE_LANGUAGE_NOT_IN_SELECTABLE_TARGET_LANGUAGE_SET,TDE_OVERLAPPING_ENTRIES,
           			TDE_NOT_AUTHORIZED,NO_READ_ACCESS_TO_CONTAINER;

    /**
     * Second group of constants, declared apart but assigned in the same static block after the
     * first group, by the same name-to-key rule.
     */
    public static final IXBConflictType NO_CREATE_ACCESS_FOR_OBJECT, NO_MODIFY_ACCESS_FOR_OBJECT,
                    OBJECT_ON_TARGET_HAS_BEEN_UPDATED, PROFILE_NAME_EXISTS_IN_SAME_CONTEXT,ORGANIZATION_DOES_NOT_EXIST,TYPE_DOES_NOT_EXIST,
                    DOMAIN_DOES_NOT_EXIST, CONTAINER_DOES_NOT_EXIST, ACCESS_CONTROL_RULE_ALREADY_EXISTS,ATTRIBUTE_DOES_NOT_EXIST ;
    
    /**
     * Protected, so instances come from newIXConflict or from subclasses.
     */
    protected IXBConflictType() {
    }

    /**
     * initializeLocaleSet looks this up reflectively by name with a single int parameter, so
     * renaming it or changing its signature makes getMethod throw, which fails class
     * initialization. The int goes only to the inherited validateFriendship, which may throw
     * IllegalAccessException before any object is created.
     */
    public static IXBConflictType newIXConflict(int value) throws IllegalAccessException {
        validateFriendship(value);
        return new IXBConflictType();
    }

    /**
     * Resolves a key string against the base set through the inherited toEnumeratedType. The cast
     * relies on the entries being IXBConflictType instances, as produced by the newIXConflict
     * factory that was passed to instantiateSet.
     */
    public static IXBConflictType toIXBConflictType(String string) throws WTInvalidParameterException {
        return (IXBConflictType)toEnumeratedType(string, valueSet);
    }

    /**
     * The default is picked by the inherited defaultEnumeratedType from the base set, not from any
     * locale-specific set.
     */
    public static IXBConflictType getIXConflictDefault() {
        return (IXBConflictType)defaultEnumeratedType(valueSet);
    }

    public static IXBConflictType[] getIXConflictSet() {
        // A fresh array of the same length, so a caller writing into the result cannot change
        // valueSet, though the entries are the shared constants. For example, a base set of three
        // entries yields a new three-slot array holding the same three references. The target type
        // is IXBConflictType[], so arraycopy throws ArrayStoreException if any entry is of another
        // type.
        IXBConflictType[] tmpSet = new IXBConflictType[valueSet.length];
        System.arraycopy(valueSet, 0, tmpSet, 0, valueSet.length);
        return tmpSet;
    }
    
    
    /**
     * Each call allocates a new copy through getIXConflictSet.
     */
    public EnumeratedType[] getValueSet() {
        return getIXConflictSet();
    }
    
    /**
     * Unlike getValueSet, this returns the shared array itself, so code that receives it must not
     * write into it.
     */
    protected EnumeratedType[] valueSet() {
        return valueSet;
    }

    /**
     * On the first call the table is created and the lookup skipped, so the set is built. Later
     * calls reuse the cached set and build only for a locale not yet seen. Hashtable rejects null
     * keys, so a null locale ends in NullPointerException here, unlike the static block, which
     * builds with null directly.
     */
    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType[] localeSet = null;
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            localeSet = (EnumeratedType[])localeSets.get(locale);
        if (localeSet == null) {
            try {
                localeSet = initializeLocaleSet(locale);
            }
            catch (Throwable t) {
                // Any failure while building the set, even long after class loading, surfaces as
                // ExceptionInInitializerError carrying the cause. Nothing is cached on failure, so
                // the next call for that locale tries again.
                throw new ExceptionInInitializerError(t);
            }
            localeSets.put(locale, localeSet);
        }
        return localeSet;
    }

    private static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        // Matches the single int parameter of newIXConflict. getMethod finds only public methods,
        // so the factory must stay public.
        Class[] parameterTypes = {
            int.class
        };
        // The inherited instantiateSet receives the factory Method, the bundle name and the
        // locale, and returns the array. Any failure propagates as the declared Throwable for the
        // caller to wrap.
        return instantiateSet(IXBConflictType.class.getMethod("newIXConflict",
                parameterTypes),
                "wt.ixb.conflictFramework.conflictResolution.IXBConflictRB",
                locale);
    }

    static {
        try
        {
            // Must run before every toIXBConflictType call below, since each of those reads
            // valueSet. A constant assigned above this line would pass a null array to the lookup.
            valueSet = initializeLocaleSet(null);
        }
        catch(Throwable throwable) {
            // A failure here leaves the class uninitialized. The JVM then reports later uses of
            // the class as NoClassDefFoundError.
            throw new ExceptionInInitializerError(throwable);
        }

        // Each constant is the set entry whose key equals the field name. For example,
        // DEFAULT_IXB_CONFLICT is whatever toIXBConflictType("DEFAULT_IXB_CONFLICT") finds in
        // valueSet, and an exception from that lookup here aborts initialization of the whole
        // class.
        DIFFERENT_LASTKNOWN_REPOSITORY = toIXBConflictType("DIFFERENT_LASTKNOWN_REPOSITORY");
        DEFAULT_IXB_CONFLICT = toIXBConflictType("DEFAULT_IXB_CONFLICT");
        
        FOLDER_NOT_FOUND = toIXBConflictType("FOLDER_NOT_FOUND");
        CABINET_NOT_FOUND = toIXBConflictType("CABINET_NOT_FOUND");
        TEAM_NOT_FOUND = toIXBConflictType("TEAM_NOT_FOUND");
        IBA_DEFINITION_NOT_FOUND = toIXBConflictType("IBA_DEFINITION_NOT_FOUND");
        BUSINESS_FIELD_NOT_FOUND = toIXBConflictType("BUSINESS_FIELD_NOT_FOUND");
        BUSINESS_FIELD_DATA_STRUCTURE_NOT_MATCHED = toIXBConflictType("BUSINESS_FIELD_DATA_STRUCTURE_NOT_MATCHED");
        IBA_DEFINITION_INCONSISTENT = toIXBConflictType("IBA_DEFINITION_INCONSISTENT");
        EXISTING_OBJECT_ATTRIBUTE_CONFLICT =toIXBConflictType("EXISTING_OBJECT_ATTRIBUTE_CONFLICT");
        
        EXISTING_OBJECT_IBA_TYPE_CONFLICT =toIXBConflictType("EXISTING_OBJECT_IBA_TYPE_CONFLICT");
        EXISTING_OBJECT_IBA_UNIT_PRECISION_CONFLICT =toIXBConflictType("EXISTING_OBJECT_IBA_UNIT_PRECISION_CONFLICT");
        EXISTING_OBJECT_IBA_RATIO_DENOMINATOR_CONFLICT =toIXBConflictType("EXISTING_OBJECT_IBA_RATIO_DENOMINATOR_CONFLICT");
        PROJECT_NOT_FOUND = toIXBConflictType("PROJECT_NOT_FOUND"); 
        NUMBER_EXISTS_WITH_DIFFERENT_UFID = toIXBConflictType("NUMBER_EXISTS_WITH_DIFFERENT_UFID");
        NAME_EXISTS_WITH_DIFFERENT_UFID= toIXBConflictType("NAME_EXISTS_WITH_DIFFERENT_UFID");
        
        NOT_AUTHORIZED= toIXBConflictType("NOT_AUTHORIZED");
        MEASUREMENT_SYSTEM_NOT_EXIST= toIXBConflictType("MEASUREMENT_SYSTEM_NOT_EXIST");
        QUANTITY_OF_MEASURE_NOT_EXIST= toIXBConflictType("QUANTITY_OF_MEASURE_NOT_EXIST");
        TYPE_DEFINITION_NOT_EXIST= toIXBConflictType("TYPE_DEFINITION_NOT_EXIST");
        TYPE_DEF_INSTANTIABLE_INCOMPARTIBLE= toIXBConflictType("TYPE_DEF_INSTANTIABLE_INCOMPARTIBLE");
        IBA_VALUE_EXPECTED_FOR_TYPE_DEF= toIXBConflictType("IBA_VALUE_EXPECTED_FOR_TYPE_DEF");
        TYPE_CONSTRAINT_EXPECTED_FOR_TYPE_DEF= toIXBConflictType("TYPE_CONSTRAINT_EXPECTED_FOR_TYPE_DEF");
        EXTRA_TYPE_CONSTRAINT_FOR_TYPE_DEF= toIXBConflictType("EXTRA_TYPE_CONSTRAINT_FOR_TYPE_DEF");
        ICON_FILE_EXIST= toIXBConflictType("ICON_FILE_EXIST");
        
        GENERAL_ATTR_DIFF= toIXBConflictType("GENERAL_ATTR_DIFF");
        INCONSISTENT_LOGICAL_ID= toIXBConflictType("INCONSISTENT_LOGICAL_ID");
        
        DOMAIN_NOT_FOUND= toIXBConflictType("DOMAIN_NOT_FOUND");
        ATTRIBUTE_ORGANIZATION_NOT_FOUND = toIXBConflictType("ATTRIBUTE_ORGANIZATION_NOT_FOUND");
        EXISTING_OBJECT_HAS_MORE_IBA_VALUE= toIXBConflictType("EXISTING_OBJECT_HAS_MORE_IBA_VALUE");
        EXISTING_OBJECT_HAS_FEWER_IBA_VALUE= toIXBConflictType("EXISTING_OBJECT_HAS_FEWER_IBA_VALUE");

        BUSINESS_ENTITY_NOT_EXIST= toIXBConflictType("BUSINESS_ENTITY_NOT_EXIST");
        
        CLASSIFICATION_NODE_NOT_EXIST = toIXBConflictType("CLASSIFICATION_NODE_NOT_EXIST");
        CLASSIFICATION_STRUCT_REFERENCE_DIFF = toIXBConflictType("CLASSIFICATION_STRUCT_REFERENCE_DIFF");
        
        SECURED_INFO_CONFLICT = toIXBConflictType("SECURED_INFO_CONFLICT");
        ORGANIZATION_NOT_FOUND = toIXBConflictType("ORGANIZATION_NOT_FOUND");
        // Secured info conflict.
        ORGANIZATION_SECURED_INFO_CONFLICT=toIXBConflictType("ORGANIZATION_SECURED_INFO_CONFLICT");
        
        LC_TEMPLATE_NOT_FOUND= toIXBConflictType("LC_TEMPLATE_NOT_FOUND");
        LC_STATE_NOT_FOUND= toIXBConflictType("LC_STATE_NOT_FOUND");
        SET_STATE_DENIED= toIXBConflictType("SET_STATE_DENIED");
        REASSIGN_LIFECYCLE_NOT_PERMITTED= toIXBConflictType("REASSIGN_LIFECYCLE_NOT_PERMITTED");
        VERSION_NOT_FOUND = toIXBConflictType("VERSION_NOT_FOUND");
        EXISTING_OBJECT_CONFLICT = toIXBConflictType("EXISTING_OBJECT_CONFLICT");
        NUMBER_NOT_FOUND_CONFLICT = toIXBConflictType("NUMBER_NOT_FOUND_CONFLICT");
        
        // Folderable , Context
        FOLDER_NOT_AUTHORIZED= toIXBConflictType("FOLDER_NOT_AUTHORIZED");
        FOLDER_MARKED_SECURED= toIXBConflictType("FOLDER_MARKED_SECURED");
        CONTEXT_NOT_FOUND= toIXBConflictType("CONTEXT_NOT_FOUND");
        
        VIEW_NOT_FOUND= toIXBConflictType("VIEW_NOT_FOUND");
        CONTAINER_MARKED_SECURED= toIXBConflictType("CONTAINER_MARKED_SECURED");
        
        SOLUTION_NOT_FOUND= toIXBConflictType("SOLUTION_NOT_FOUND");
        
        // Principal Ref
        PRINCIPAL_REF_SECURED_INFO_CONFLICT = toIXBConflictType("PRINCIPAL_REF_SECURED_INFO_CONFLICT");
        
        //Others
        PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED = toIXBConflictType("PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED");
       
        PRINCIPAL_REF_PARTICIPANT_NOT_FOUND= toIXBConflictType("PRINCIPAL_REF_PARTICIPANT_NOT_FOUND");
        PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT=toIXBConflictType("PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT");
       
// The numbered RESOLUTIONSET keys are separate constants, each resolved on its own. Adding another
// number means a new field in the declaration plus a new assignment in this block.
PRINCIPAL_REF_PARTICIPANT_NOT_FOUND_RESOLUTIONSET_1 = toIXBConflictType("PRINCIPAL_REF_PARTICIPANT_NOT_FOUND_RESOLUTIONSET_1");
        
        
        PRINCIPAL_REF_PARTICIPANT_NOT_FOUND_RESOLUTIONSET_2 = toIXBConflictType("PRINCIPAL_REF_PARTICIPANT_NOT_FOUND_RESOLUTIONSET_2");
        
        
        PRINCIPAL_REF_PARTICIPANT_NOT_FOUND_RESOLUTIONSET_3= toIXBConflictType("PRINCIPAL_REF_PARTICIPANT_NOT_FOUND_RESOLUTIONSET_3");
        
        
        PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT_RESOLUTIONSET_1 = toIXBConflictType("PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT_RESOLUTIONSET_1");
        
        
        PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT_RESOLUTIONSET_2 = toIXBConflictType("PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT_RESOLUTIONSET_2");
        
        
        PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT_RESOLUTIONSET_3 = toIXBConflictType("PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT_RESOLUTIONSET_3");
        
        
        PRINCIPAL_REF_SECURED_INFO_CONFLICT_RESOLUTIONSET_1= toIXBConflictType("PRINCIPAL_REF_SECURED_INFO_CONFLICT_RESOLUTIONSET_1");
        
        
        PRINCIPAL_REF_SECURED_INFO_CONFLICT_RESOLUTIONSET_2= toIXBConflictType("PRINCIPAL_REF_SECURED_INFO_CONFLICT_RESOLUTIONSET_2");
        
        
        PRINCIPAL_REF_SECURED_INFO_CONFLICT_RESOLUTIONSET_3= toIXBConflictType("PRINCIPAL_REF_SECURED_INFO_CONFLICT_RESOLUTIONSET_3");
        
        
        PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_1= toIXBConflictType("PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_1");
        
        
        PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_2= toIXBConflictType("PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_2");
        
        PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_3= toIXBConflictType("PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_3");
        
        PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_4= toIXBConflictType("PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_4");
        // These assignments still belong to the first declaration group, which ends with
        // NO_READ_ACCESS_TO_CONTAINER.
        OBJECT_REF_NOT_FOUND = toIXBConflictType("OBJECT_REF_NOT_FOUND");
        SOURCING_CONTEXT_NOT_FOUND = toIXBConflictType("SOURCING_CONTEXT_NOT_FOUND");
        NO_MODIFY_ACCESS_ON_OBJECT = toIXBConflictType("NO_MODIFY_ACCESS_ON_OBJECT");
        NO_MODIFY_CONTENT_ACCESS_ON_OBJECT = toIXBConflictType("NO_MODIFY_CONTENT_ACCESS_ON_OBJECT");
        CONTENT_ROLE_TYPE_NOT_FOUND = toIXBConflictType("CONTENT_ROLE_TYPE_NOT_FOUND");
        NO_MODIFY_IDENTITY_ACCESS_ON_OBJECT = toIXBConflictType("NO_MODIFY_IDENTITY_ACCESS_ON_OBJECT");
        AUTHORING_LANGUAGE_NOT_SPECIFIED = toIXBConflictType("AUTHORING_LANGUAGE_NOT_SPECIFIED");
       AUTHORING_LANGUAGE_NULL = toIXBConflictType("AUTHORING_LANGUAGE_NULL");
       AUTHORING_LANGUAGE_INVALID = toIXBConflictType("AUTHORING_LANGUAGE_INVALID");
       AUTHORING_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET = toIXBConflictType("AUTHORING_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET");
       TDE_LANGUAGE_NOT_SPECIFIED = toIXBConflictType("TDE_LANGUAGE_NOT_SPECIFIED");
       TDE_LANGAUGE_INVALID = toIXBConflictType("TDE_LANGAUGE_INVALID");
       TDE_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET = toIXBConflictType("TDE_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET");
       TDE_LANGUAGE_NOT_IN_SELECTABLE_TARGET_LANGUAGE_SET = toIXBConflictType("TDE_LANGUAGE_NOT_IN_SELECTABLE_TARGET_LANGUAGE_SET");
       TDE_OVERLAPPING_ENTRIES = toIXBConflictType("TDE_OVERLAPPING_ENTRIES");
       TDE_NOT_AUTHORIZED = toIXBConflictType("TDE_NOT_AUTHORIZED");
       NO_READ_ACCESS_TO_CONTAINER = toIXBConflictType("NO_READ_ACCESS_TO_CONTAINER");
       // The second declaration group starts here. None of these lookups depends on another, so
       // their order matters only in that they must follow the valueSet assignment.
       NO_CREATE_ACCESS_FOR_OBJECT = toIXBConflictType("NO_CREATE_ACCESS_FOR_OBJECT");
       NO_MODIFY_ACCESS_FOR_OBJECT = toIXBConflictType("NO_MODIFY_ACCESS_FOR_OBJECT");
       OBJECT_ON_TARGET_HAS_BEEN_UPDATED = toIXBConflictType("OBJECT_ON_TARGET_HAS_BEEN_UPDATED");
       
                 
       PROFILE_NAME_EXISTS_IN_SAME_CONTEXT = toIXBConflictType("PROFILE_NAME_EXISTS_IN_SAME_CONTEXT");
       ORGANIZATION_DOES_NOT_EXIST = toIXBConflictType("ORGANIZATION_DOES_NOT_EXIST");
       TYPE_DOES_NOT_EXIST = toIXBConflictType("TYPE_DOES_NOT_EXIST");
       DOMAIN_DOES_NOT_EXIST = toIXBConflictType("DOMAIN_DOES_NOT_EXIST");
       CONTAINER_DOES_NOT_EXIST = toIXBConflictType("CONTAINER_DOES_NOT_EXIST");
       ACCESS_CONTROL_RULE_ALREADY_EXISTS = toIXBConflictType("ACCESS_CONTROL_RULE_ALREADY_EXISTS");
       // The last blank final to be assigned. A constant added to either declaration list needs a
       // matching line in this block, because a static final left unassigned at the end of the
       // block is a compile error.
       ATTRIBUTE_DOES_NOT_EXIST = toIXBConflictType("ATTRIBUTE_DOES_NOT_EXIST");
    }


}
