/*
 * Builds and caches the enumerated values of SLConflictType: one shared set created once under a
 * lock, plus per-locale sets kept in a Hashtable. Both come from initializeLocaleSet, which passes
 * instantiateSet the newSLConflictType(int) factory, found by reflection, and the SLConflictTypeRB
 * resource name. Lookup by key, the default value and the typed array copy all read the shared set
 * through _valueSet.
 */
package wt.access.conflict;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _SLConflictType extends	 ConflictType
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.access.conflict.conflictResource";
	/**
	 * Computed by constructing an SLConflictType while this class initializes.
	 */
	static final String CLASSNAME = (new SLConflictType()).getClass().getName();
	static final String CLASS_RESOURCE = "wt.access.conflict.SLConflictTypeRB";
	static Hashtable localeSets;
	private static volatile EnumeratedType[] valueSet;

	/**
	 * Double-checked initialization: valueSet is volatile, so a thread that sees it non-null also
	 * sees the finished array. Any failure during the build is rethrown as
	 * ExceptionInInitializerError.
	 */
	static EnumeratedType[] _valueSet()
	{
		if (valueSet == null) {
			synchronized(_SLConflictType.class) {
				try {
					if (valueSet == null)
					valueSet = initializeLocaleSet(null);
				}
				catch(Throwable cause) {
					throw new ExceptionInInitializerError(cause);
				}
			}
		}
		return valueSet;
	}

   /**
   * Creates an SLConflictType.
   *
   * @param arg value checked by validateFriendship
   * @return A new SLConflictType.
   * @exception java.lang.IllegalAccessException
   *		If validateFriendship rejects the argument.
   **/
   public static SLConflictType newSLConflictType(int	 arg )
		throws java.lang.IllegalAccessException
	{
	  	validateFriendship(arg);
		return new SLConflictType();
	}

	/** 
	* Creates an SLConflictType from its string representation.
	*  @param key -  The string representation of a SLConflictType.
	**/
   public static SLConflictType toSLConflictType(String	 key )
		throws WTInvalidParameterException
	{
		return (SLConflictType)toEnumeratedType(key, _valueSet());
	}

   /** 
   * Get the default SLConflictType.
   * @return The default SLConflictType.
   **/
	public static SLConflictType getSLConflictTypeDefault( )
	{
		return (SLConflictType)defaultEnumeratedType(_valueSet());
	}

	/** 
	* Get an array of SLConflictType.
	* @return An array of SLConflictType.
	**/
   	public static SLConflictType[] getSLConflictTypeSet( )
   	{
		Object[] objs= _valueSet();
		SLConflictType[] theseSLConflictType = new SLConflictType[objs.length];
		// Copies from the static field, which _valueSet has just filled, into a fresh typed array,
		// so callers get their own array instead of the cached set.
		System.arraycopy(valueSet, 0, theseSLConflictType, 0, valueSet.length);
		return theseSLConflictType;
   	}

	public EnumeratedType[] getValueSet( )
	{
		return getSLConflictTypeSet();
	}

	protected EnumeratedType[] valueSet( )
	{
		return _valueSet();
	}
	/**
	 * Unlike _valueSet, this cache is filled without locking; a locale missing from the table is
	 * built on first request and then stored.
	 */
	protected EnumeratedType[] getLocaleSet( Locale locale )
	{
		EnumeratedType[] ourValueSet;
		if (localeSets == null) {
			localeSets= new Hashtable();
			ourValueSet= null;
		}
		else
			ourValueSet= (EnumeratedType[]) localeSets.get(locale);
		if (ourValueSet == null) {
			try {
				ourValueSet= initializeLocaleSet(locale);
			}
			catch(Throwable cause) {
				throw new ExceptionInInitializerError(cause);
			}
			localeSets.put(locale,ourValueSet);
		}
		return ourValueSet;
	}
	static EnumeratedType[] initializeLocaleSet( Locale locale )
		throws Throwable
	{
		return instantiateSet( SLConflictType.class.getMethod("newSLConflictType",
		new Class[]{Integer.TYPE}), CLASS_RESOURCE, locale);
	}
}
