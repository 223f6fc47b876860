/*
 * Names the application in which an export or import runs, as a main context value with an
 * optional sub-context, both resolved against the nested IXApplicationContextInternal enumerated
 * type. Instances come only from the static factories, which parse strings of the form "MAIN" or
 * "MAIN/SUB" or copy another instance's values; the public constants are built the same way while
 * the class initializes. The nested type loads its allowed values from the CLASS_RESOURCE bundle
 * on first use and caches them. String forms join main and sub values with "/", while equals and
 * hashCode look only at the main context.
 */
package wt.ixb.publicforapps.contextData;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * This Class holds information with respect to the context in which the operations related to the Export
 * Import are attempted(for example : EXPORT/IMPORT). For example, within the context of
 * IMPORT_EXPORT_MANAGEMENT.
 */

public class IXApplicationContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String SEPARATOR = "/";
    
    /**
     * Each constant is resolved by name through the nested type when the class initializes, which
     * forces its value set to load at that point.
     */
    public static final IXApplicationContext IMPORT_EXPORT_MANAGEMENT = toIXApplicationContext("IMPORT_EXPORT_MANAGEMENT");
    public static final IXApplicationContext SPREADSHEET_IMPORT_EXPORT = toIXApplicationContext("SPREADSHEET_IMPORT_EXPORT");
    public static final IXApplicationContext PACKAGE = toIXApplicationContext("PACKAGE");
    public static final IXApplicationContext BAC = toIXApplicationContext("BAC");
    public static final IXApplicationContext GATEWAY_TO_FORAN = toIXApplicationContext("GATEWAY_TO_FORAN");
    public static final IXApplicationContext PDM_CONTEXT_REPLICATION = toIXApplicationContext("PDM_CONTEXT_REPLICATION");
    public static final IXApplicationContext PRODUCT_DESIGN_DATA_REPLICATION = toIXApplicationContext("PRODUCT_DESIGN_DATA_REPLICATION");
    public static final IXApplicationContext ARCHIVE = toIXApplicationContext("ARCHIVE");
    public static final IXApplicationContext SYNCHRONIZED = toIXApplicationContext("SYNCHRONIZED");
    public static final IXApplicationContext INDEPENDENT_SYSTEM = toIXApplicationContext("INDEPENDENT_SYSTEM");
    public static final IXApplicationContext SELECTIVEMODE = toIXApplicationContext("SELECTIVEMODE");

    private IXApplicationContextInternal context;
    /**
     * Built from a single segment, so a sub-context never carries its own sub-context.
     */
    private IXApplicationContext subContext;

    private IXApplicationContext(String context, String subContext) {
        this.context = IXApplicationContextInternal.toIXApplicationContext$IXApplicationContextInternal(context);
        // A blank sub string yields null here, giving a context with no sub-context.
        this.subContext = toIXApplicationContext(subContext);
    }

    private IXApplicationContext(String context) {
        this.context = IXApplicationContextInternal.toIXApplicationContext$IXApplicationContextInternal(context);
        this.subContext = null;
    }
    
    private IXApplicationContextInternal getContext() {
        return context;
    }

    /**
     * Only the main values of both arguments are used, so any sub-context they already carry is
     * dropped; a null main gives null even when a sub is supplied.
     */
    public static IXApplicationContext toIXApplicationContext (IXApplicationContext mainIXApplicationContext, IXApplicationContext subIXApplicationContext) {
        if (mainIXApplicationContext == null) {
            return null;
        }
        if (subIXApplicationContext != null) {
            return new IXApplicationContext(mainIXApplicationContext.getContext().getValue(),subIXApplicationContext.getContext().getValue());
        }
        return new IXApplicationContext(mainIXApplicationContext.getContext().getValue());
    }
    
    public static IXApplicationContext toIXApplicationContext(IXApplicationContext IXApplicationContext) {
        if (IXApplicationContext == null) {
            return null;
        }
        // Copies only the main value; the argument's sub-context is not carried over.
        return new IXApplicationContext(IXApplicationContext.getContext().getValue());
    }
    
    /**
     * Examples: "PACKAGE" gives one member and no sub-context; "PACKAGE/ARCHIVE" gives main
     * PACKAGE with sub ARCHIVE; "A/B/C" gives three members and throws. String.split drops
     * trailing empty strings, so "PACKAGE/" counts as one member and "/" as zero, which throws.
     * Only the blank check trims, so surrounding spaces reach the name lookup unchanged.
     */
    public static IXApplicationContext toIXApplicationContext(String fileValue) throws WTInvalidParameterException {
        if (fileValue == null) {
            return null;
        }
        if (!fileValue.trim().isEmpty()) {
            String[] valuesArray = fileValue.split(SEPARATOR);
            int noOfMembers = valuesArray.length;
            if (noOfMembers <= 0 || noOfMembers > 2) {
                throw new WTInvalidParameterException ("Invalid Argument :"+fileValue);
            } else if (noOfMembers == 1) {
                return new IXApplicationContext(valuesArray[0]);
            } else {
                return new IXApplicationContext(valuesArray[0],valuesArray[1]);
            }
        }
        return null;
    }

    public static IXApplicationContext getIXApplicationContextDefault() {
        IXApplicationContextInternal context =  IXApplicationContextInternal.getIXApplicationContextDefault();
        
        if (context != null) {
            return new IXApplicationContext(context.getValue());
        }
        
        // Reached when the enumerated set has no default value.
        return null;
    }
    
    public IXApplicationContext getSubContext() {
        return this.subContext;
    }

    public String getLocalizedMessage(Locale locale) {
        String value = this.context.getLocalizedMessage(locale);
        if (this.subContext!=null) {
            // Example: main PACKAGE with sub ARCHIVE gives the two localized texts joined as
            // "x/y".
            value = value + SEPARATOR + this.subContext.getContext().getLocalizedMessage(locale);
        }
        return value;
    }

    public String getStringValue() {
        String value = this.context.getStringValue();
        if (this.subContext!=null) {
            value = value + SEPARATOR + this.subContext.getContext().getStringValue();
        }
        return value;
    }

    @Override
    public int hashCode() {
        // Only the main context feeds the hash, matching equals, which ignores subContext.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.context == null) ? 0 : this.context.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Accepts the other object when either class is assignable from the other, so instances
        // related by subclassing can compare equal.
        if (!this.getClass().isAssignableFrom(obj.getClass()) && !obj.getClass().isAssignableFrom(this.getClass() ) )
            return false;
        IXApplicationContext other = (IXApplicationContext) obj;
        if (this.context == null) {
            if (other.context != null)
                return false;
        } else if (!this.context.equals(other.context))
            return false;
        // Reached with equal main contexts, so "PACKAGE/ARCHIVE" equals "PACKAGE".
        return true;
    }

    public String toString() {
        // Uses the enumerated value's toString, which may differ from getStringValue.
        String value = this.context.toString();
        if (this.subContext!=null) {
            value = value + SEPARATOR + this.subContext.getContext().toString();
        }
        return value;
    }

    /**
     * Enumerated type backing IXApplicationContext.
     */
    public static class IXApplicationContextInternal extends EnumeratedType {

        static final long serialVersionUID = 1;

        static final String RESOURCE = "wt.ixb.publicforapps.contextData.contextDataResource";

        /** Class name for I18N purposes. */
        static final String CLASSNAME = new IXApplicationContextInternal().getClass().getName();

        /**
         * Bundle that instantiateSet reads to build the allowed values for a locale.
         */
        static final String CLASS_RESOURCE = "wt.ixb.publicforapps.contextData.IXApplicationContextRB";

        /** Cache of known locale-based tables. */
        static Hashtable localeSets;

        /** Set of possible objects. */
        private static volatile EnumeratedType[] valueSet;

        /**
         * The first call builds the set for a null locale while holding the class lock; any
         * failure is rethrown as ExceptionInInitializerError.
         */
        static EnumeratedType[] _valueSet() {
            if (valueSet == null) {
                synchronized (IXApplicationContextInternal.class) {
                    try {
                        valueSet = initializeLocaleSet((Locale) null);
                    } catch (Throwable t) {
                        throw new ExceptionInInitializerError(t);
                    }
                }
            }
            return valueSet;
        }

        /**
         * Protected so that instances come only from the factory below, from subclasses, or from
         * the CLASSNAME initializer.
         */
        protected IXApplicationContextInternal() {
        }

        /**
         * Creates a new IXApplicationContextInternal. Use the toXXX methods to obtain an instance.
         */
        public static IXApplicationContextInternal newIXApplicationContextInternal(int key)
                throws java.lang.IllegalAccessException {
            // instantiateSet finds and calls this factory by reflection through
            // initializeLocaleSet, so its name and single int parameter must stay as they are;
            // validateFriendship gates the call with the key.
            validateFriendship(key);
            return new IXApplicationContextInternal();
        }

        /**
         * Given the string description returns the corresponding IXApplicationContextInternal.
         *
         * @param name
         *            the string description.
         * @return IXApplicationContextInternal
         */

        public static IXApplicationContextInternal toIXApplicationContext$IXApplicationContextInternal(String name)
                throws WTInvalidParameterException {
            // Looks the name up in the null-locale value set; both outer constructors rely on this
            // for every segment.
            return (IXApplicationContextInternal) toEnumeratedType(name, _valueSet());
        }

        /**
         * Returns the default IXApplicationContextInternal.
         *
         * @return IXApplicationContextInternal
         */

        protected static IXApplicationContextInternal getIXApplicationContextDefault() {
            // Picks the default from the same cached set; the outer getIXApplicationContextDefault
            // wraps it and turns null into null.
            return (IXApplicationContextInternal) defaultEnumeratedType(_valueSet());
        }

        /**
         * Returns the appropriate set of IXApplicationContextInternal s based on default locale.
         */
        public static IXApplicationContextInternal[] getIXApplicationContextSet() {
            // Calling _valueSet first makes sure the static field is filled before it is copied;
            // the copy is a new array, so callers cannot reorder the cached set, although the
            // elements themselves are shared.
            EnumeratedType[] valueSet = _valueSet();
            IXApplicationContextInternal[] result = new IXApplicationContextInternal[valueSet.length];
            System.arraycopy(IXApplicationContextInternal.valueSet, 0, result, 0,
                    IXApplicationContextInternal.valueSet.length);
            return result;
        }

        /**
         * Returns the EnumeratedType values in the correct locale.
         */
        @Override
        public EnumeratedType[] getValueSet() {
            // Always answers with the null-locale set, not a set for a specific locale.
            return getIXApplicationContextSet();
        }

        /**
         * Instantiates the set of values for the given locale.
         */
        static EnumeratedType[] initializeLocaleSet(Locale l) throws Throwable {
            // The reflective lookup ties the set construction to the
            // newIXApplicationContextInternal signature.
            return instantiateSet(
                    IXApplicationContextInternal.class.getMethod("newIXApplicationContextInternal", new Class[]
                            {
                                    int.class
                            }), CLASS_RESOURCE, l);
        }

        /**
         * Returns an EnumeratedType table appropriate to the specified locale.
         */
        @Override
        protected EnumeratedType[] getLocaleSet(Locale l) {
            // The table is created on first use, and a lookup happens only when it already
            // existed, so the first call always builds a set for that locale.
            EnumeratedType[] lSet = null;
            if (localeSets == null) {
                localeSets = new Hashtable();
            } else {
                lSet = (EnumeratedType[]) localeSets.get(l);
            }
            if (lSet == null) {
                try {
                    lSet = initializeLocaleSet(l);
                } catch (Throwable t) {
                    lSet = null;
                }
                // Later calls for the same locale reuse the stored table instead of reading the
                // bundle again.
                localeSets.put(l, lSet);
            }
            return lSet;
        }

        @Override
        protected EnumeratedType[] valueSet() {
            // Shares the lazily built set used by the static lookups.
            return _valueSet();
        }

        @Override
        protected String getValue() {
            // Declaring it in this package lets the outer IXApplicationContext call getValue,
            // since a protected member is reachable from its own package.
            return super.getValue();
        }
    }
}
