/*
 * Defines a closed set of import conflict resolution choices on the enumerated-type base. The
 * static block builds the unlocalized value array by passing the reflectively found factory
 * newIXBConflictResolution(int) and the resource bundle name to instantiateSet. Each public
 * constant is then fetched from that array by key. Localized arrays are built lazily, one per
 * Locale, and cached in localeSets. Public callers get copies of the value array, while subclass
 * code reads the shared one.
 */
package wt.ixb.conflictFramework.conflictResolution;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ResolutionType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class IXBConflictResolution extends ResolutionType implements Serializable {
  private static final long serialVersionUID = 1L;

  private static final String CLASS_RESOURCE =
    "wt.ixb.conflictFramework.conflictResolution.IXBConflictResolutionRB";
  /**
   * Assigned once in the static block, which must stay above the constant declarations. Java runs
   * static initializers in textual order, so moving the block lower would leave valueSet null when
   * toIXBConflictResolution runs.
   */
  private static final EnumeratedType[] valueSet;
  /**
   * Maps Locale to its localized array; created on the first getLocaleSet call.
   */
  private static Hashtable localeSets;

  static {

    try {
      valueSet = initializeLocaleSet(null);
    } catch (Throwable e) {
      // Any reflection or bundle failure becomes ExceptionInInitializerError, so the class fails
      // to load instead of leaving valueSet unset.
      throw new ExceptionInInitializerError(e);
    }

  }

  /**
   * Each constant is the valueSet entry matching its key string, so every key here must exist in
   * the resource bundle's value set.
   */
  public static final IXBConflictResolution DEFAULT_IXB_RESOLUTION =
    toIXBConflictResolution("DEFAULT_IXB_RESOLUTION");
  public static final IXBConflictResolution SKIP_OBJECT_IMPORT =
    toIXBConflictResolution("SKIP_OBJECT_IMPORT");

  public static final IXBConflictResolution IMPORT_ONLY_METADATA =
    toIXBConflictResolution("IMPORT_ONLY_METADATA");
  public static final IXBConflictResolution IMPORT_ONLY_CONTENT =
    toIXBConflictResolution("IMPORT_ONLY_CONTENT");
  public static final IXBConflictResolution IMPORT_METADTA_AND_CONTENT =
    toIXBConflictResolution("IMPORT_METADTA_AND_CONTENT");

  public static final IXBConflictResolution CURRENT_CONTEXT_ORG =
    toIXBConflictResolution("CURRENT_CONTEXT_ORG");
  public static final IXBConflictResolution DEFAULT_VALUE_ORG =
    toIXBConflictResolution("DEFAULT_VALUE_ORG");
  public static final IXBConflictResolution SKIP_BUSINESS_FIELD =
    toIXBConflictResolution("SKIP_BUSINESS_FIELD");
  public static final IXBConflictResolution CREATE_BUSINESS_FIELD_OR_FAIL_IMPORT =
    toIXBConflictResolution("CREATE_BUSINESS_FIELD_OR_FAIL_IMPORT");
  public static final IXBConflictResolution CREATE_BUSINESS_FIELD_OR_SKIP_IT =
    toIXBConflictResolution("CREATE_BUSINESS_FIELD_OR_SKIP_IT");
  public static final IXBConflictResolution ABORT_TRANSLATABLE_IMPORT =
    toIXBConflictResolution("ABORT_TRANSLATABLE_IMPORT");

  public static final IXBConflictResolution DEFAULT_VALUE_LC =
    toIXBConflictResolution("DEFAULT_VALUE_LC");
  public static final IXBConflictResolution OIR_LC = toIXBConflictResolution("OIR_LC");
  public static final IXBConflictResolution FROM_PREVIOUS_ITERATION_LC =
    toIXBConflictResolution("FROM_PREVIOUS_ITERATION_LC");
  public static final IXBConflictResolution FROM_PREVIOUS_ITERATION_OR_OIR_LC =
    toIXBConflictResolution("FROM_PREVIOUS_ITERATION_OR_OIR_LC");

  public static final IXBConflictResolution DEFAULT_VALUE_FOLDER =
    toIXBConflictResolution("DEFAULT_VALUE_FOLDER");
  public static final IXBConflictResolution OIR_FOLDER = toIXBConflictResolution("OIR_FOLDER");
  public static final IXBConflictResolution FROM_PREVIOUS_ITERATION_FOLDER =
    toIXBConflictResolution("FROM_PREVIOUS_ITERATION_FOLDER");

  public static final IXBConflictResolution POSITION_BASED_VERSION =
    toIXBConflictResolution("POSITION_BASED_VERSION");
  public static final IXBConflictResolution OIR_VERSION = toIXBConflictResolution("OIR_VERSION");

  public static final IXBConflictResolution FROM_PREVIOUS_ITERATION_OR_OIR_NUMBER =
    toIXBConflictResolution("FROM_PREVIOUS_ITERATION_OR_OIR_NUMBER");

  public static final IXBConflictResolution SET_CURRENT_USER =
    toIXBConflictResolution("SET_CURRENT_USER");
  public static final IXBConflictResolution CHANGE_OBJECT_OWNERSHIP =
    toIXBConflictResolution("CHANGE_OBJECT_OWNERSHIP");
  public static final IXBConflictResolution CREATE_AXLCONTEXT =
    toIXBConflictResolution("CREATE_AXLCONTEXT");
  public static final IXBConflictResolution CREATE_REPLICATED_USER =
    toIXBConflictResolution("CREATE_REPLICATED_USER");

  public static final IXBConflictResolution CHANGE_OBJECT_ATTRIBUTE =
    toIXBConflictResolution("CHANGE_OBJECT_ATTRIBUTE");

  public static final IXBConflictResolution CLEAR_ATTRIBUTE =
    toIXBConflictResolution("CLEAR_ATTRIBUTE");
  public static final IXBConflictResolution SKIP_ATTRIBUTE_IMPORT =
    toIXBConflictResolution("SKIP_ATTRIBUTE_IMPORT");
  public static final IXBConflictResolution FAIL_TO_IMPORT =
    toIXBConflictResolution("FAIL_TO_IMPORT");

  public static final IXBConflictResolution RETRY_IMPORT =
    toIXBConflictResolution("RETRY_IMPORT");

  public static final IXBConflictResolution USE_DEFAULT_ORGANIZATION =
    toIXBConflictResolution("USE_DEFAULT_ORGANIZATION");

  public static final IXBConflictResolution OVERWRITE = toIXBConflictResolution("OVERWRITE");

  public static final IXBConflictResolution IMPORT_TRANSLATABLE_OBJECT =
    toIXBConflictResolution("IMPORT_TRANSLATABLE_OBJECT");

  public static final IXBConflictResolution IMPORT_TD_ENTRY =
    toIXBConflictResolution("IMPORT_TD_ENTRY");
  public static final IXBConflictResolution ABORT_TD_ENTRY =
    toIXBConflictResolution("ABORT_TD_ENTRY");

  /**
   * Protected so that new values come only from newIXBConflictResolution or a subclass.
   */
  protected IXBConflictResolution() {
  }

  /**
   * validateFriendship runs before construction, so creation depends on the firewall value.
   * initializeLocaleSet finds this method by name with a single int parameter, so renaming it or
   * changing its signature makes getMethod throw and class loading fail.
   */
  public static IXBConflictResolution newIXBConflictResolution(int firewall)
    throws IllegalAccessException {
    validateFriendship(firewall);
    return new IXBConflictResolution();
  }

  public static IXBConflictResolution toIXBConflictResolution(String aString)
    throws WTInvalidParameterException {
    return (IXBConflictResolution)toEnumeratedType(aString, valueSet);
  }

  public static IXBConflictResolution getIXBConflictResolutionDefault() {
    return (IXBConflictResolution)defaultEnumeratedType(valueSet);
  }

  public static IXBConflictResolution[] getIXBConflictResolutionSet() {

    // Returns a copy so that callers cannot replace entries in the shared valueSet that the
    // constants and lookups rely on.
    IXBConflictResolution[] tempValueSet = new IXBConflictResolution[valueSet.length];
    System.arraycopy(valueSet, 0, tempValueSet, 0, valueSet.length);

    return tempValueSet;
  }

  public EnumeratedType[] getValueSet() {
    return getIXBConflictResolutionSet();
  }

  /**
   * Unlike getValueSet, this hands subclasses the shared array itself, not a copy.
   */
  protected EnumeratedType[] valueSet() {
    return valueSet;
  }

  protected EnumeratedType[] getLocaleSet(Locale locale) {
    // On the first call the map is created and the lookup skipped. For example, a first call with
    // Locale.FRENCH builds the set, stores it, and returns it, while a second call with
    // Locale.FRENCH returns the cached array.
    EnumeratedType[] localizedSet = null;
    if (localeSets == null) {
      localeSets = new Hashtable();
    } else {
      localizedSet = (EnumeratedType[])localeSets.get(locale);
    }
    if (localizedSet == null) {

      try {
        localizedSet = initializeLocaleSet(locale);
      } catch (Throwable e) {
        throw new ExceptionInInitializerError(e);
      }

      // Hashtable rejects null keys, so locale must be non-null here; only the static block passes
      // null, and that path bypasses the cache.
      localeSets.put(locale, localizedSet);
    }
    return localizedSet;
  }

  private static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
    // int.class matches the single int parameter of newIXBConflictResolution. The locale is passed
    // on to instantiateSet, with null used for the unlocalized set.
    Class[] params = {(int.class)};
    java.lang.reflect.Method newMethod =
      IXBConflictResolution.class.getMethod("newIXBConflictResolution", params);
    return instantiateSet(newMethod, CLASS_RESOURCE, locale);
  }

}
