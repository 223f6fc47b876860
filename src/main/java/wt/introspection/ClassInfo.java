package wt.introspection;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.meta.EnumeratedType;
import wt.meta.EnumeratedTypeUtil;
import wt.meta.LocalizedValues;
import wt.util.CaseKind;
import wt.util.DebugWriter;
import wt.util.LocalizableMessage;
import wt.util.MappedRegistry;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.util.WTStringUtilities;
import wt.util.resource.ResourceBundleFactory;

public class ClassInfo implements Externalizable {

	private static final String CLASSNAME = ClassInfo.class.getName();
	private static final String SIMPLE_CLASSNAME = WTStringUtilities.tail(CLASSNAME, '.');
	private static final Logger logger = LogR.getLogger(CLASSNAME);
	private static final DebugWriter LOG = DebugWriter.getWriter(logger);

	public static final long externalizationVersionUID = 2013041500L;
	static final long serialVersionUID = 1;

	private static final String RESOURCE = "wt.introspection.introspectionResource";
	private String absoluteDir = null;

	static final String[] DISPLAY_NAME = { "display", "DisplayName" };
	static final String[] SHORT_DESCRIPTION = { "ShortDescription", "ShortDescription" };
	private static final int STANDARD_ICON = 1;
	private static final int OPEN_ICON = 2;

	private transient volatile ClassInfo myParentInterfaces[];
	private transient ClassInfo myParentClass;
	private transient Class myBusinessClass;
	private transient Class myConcreteClass;
	private String concreteClassname;
	private String interfaces[];	//fully-qualified names
	private String parentClassname;	//fully-qualified
	private String classname;	//fully-qualified
	private DatabaseInfo dbInfo;
	private boolean persistable;
	private boolean removeEventParticipant;
	private String openIcon;
	private String standardIcon;
	private boolean localizable;
	private DatastoreElementType datastoreElementType;
	protected DataType dataType;
	protected transient boolean dataTypeSet;
	private HashMap extendedValues;
	private transient volatile PropertyDescriptor properties[];
	private transient volatile HashMap propertyCache;
	private transient volatile HashMap readPropertyCache;
	private transient TreeMap attributeTable;
	private AttributeDescriptor[] myAttributes;
	private transient volatile RoleDescriptor[] otherSideRoles;
	private transient volatile ClassInfo[] allDescendentInfos;
	private transient volatile ClassInfo[] directDescendentInfos;

	static final boolean RUNTIME_MODE;
	private static final boolean PD_RECURSE_INTERFACE;
	private static final Class EVOLVABLE;

	// java.sql.Types codes
	private static final Integer VARCHAR = 12;
	private static final Integer BLOB = 2004;

	/**
	 * Instantiated by Externalization.
	 *
	 * @see      #readExternal
	 */
	public ClassInfo() {
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "EI_EXPOSE_REP2" }, justification = "Tough bananas.")
	public ClassInfo(String interfaces[], String parentClassname, String classname, String concreteClassname,
			DatabaseInfo dbInfo, boolean persistable, AttributeDescriptor[] myAttributes,
			String standardIcon, String openIcon, boolean localizable, DatastoreElementType datastoreElementType,
			DataType dataType, boolean removeEventParticipant, HashMap extendedValues) {

		this.interfaces = interfaces;
		this.parentClassname = parentClassname;
		this.classname = classname;
		this.concreteClassname = concreteClassname;
		this.dbInfo = dbInfo;
		this.persistable = persistable;
		this.myAttributes = myAttributes;
		this.standardIcon = standardIcon;
		this.openIcon = openIcon;
		this.localizable = localizable;
		this.datastoreElementType = datastoreElementType;
		this.dataType = dataType;
		this.removeEventParticipant = removeEventParticipant;
		this.extendedValues = extendedValues;
	}

	private static String getPackageName(Class clas) {
		String result = "";
		if (clas != null) {
			result = WTStringUtilities.trimTail(clas.getName(), '.');
		}
		return result;
	}

	/** Convert <code>pkg.MyClass</code> to <code>pkg._MyClass</code>
	 * @param clas a concrete or logical interface
	 * @return the variant class (concrete class for interface, interface for concrete class)
	 * @throws WTIntrospectionException if there is no such class
	 */
	private static Class getGeneratedClass(Class clas) throws WTIntrospectionException {
		// Maps "pkg.X" to "pkg._X". A class already prefixed with "_", or null, is returned
		// unchanged.
		if (clas != null) {
			if (!clas.getSimpleName().startsWith("_")) {
				return loadClass(getPackageName(clas) + '.' + '_' + clas.getSimpleName());
			}
		}
		return clas;
	}

	/** Convert <code>pkg._MyClass</code> to <code>pkg.MyClass</code>
	 * @param clas a concrete or logical interface
	 * @return the variant class (concrete class for interface, interface for concrete class)
	 * @throws WTIntrospectionException if there is no such class
	 */
	private static Class getLogicalClass(Class clas) throws WTIntrospectionException {
		// Maps "pkg._X" back to "pkg.X". Classes without the prefix are returned unchanged.
		if (clas != null) {
			if (clas.getSimpleName().startsWith("_")) {
				return loadClass(getPackageName(clas) + '.' + clas.getSimpleName().substring(1));
			}
		}
		return clas;
	}

	/**
	 * Fills in the standard extended values of one descriptor: Owner, DefinedAs, Derived,
	 * persistence, Required, Localizable, Changeable and Updateable. Values already set by merging
	 * are kept wherever the checks below test for null.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "REC_CATCH_EXCEPTION" }, justification = "Just rethrowing any exception anyway.")
	private synchronized void accumulateDefaultExtensions(PropertyDescriptor p) throws WTIntrospectionException {

		// Default to property "DefinedAs" to be the name of the accessor field, IFF a constant field
		// of the name exists.
		String constantValue = p.getName();
		AttributeDescriptor current;
		current = getAttribute(constantValue);

		p.setValue("Owner", getClassname());

		// If derivation, than taken property modifiers from derived-from property
		boolean derived = current != null && current.derivedFrom != null;
		if (derived) {
			constantValue = current.derivedFrom;
			// For a derived attribute, the path in derivedFrom is followed to the class that owns
			// its last segment, resolving constrained types along the way.
			String classTarget = getRootContainer(constantValue, getBusinessClass()).getName();
			p.setValue("Derived", true);

			ClassInfo ci = null;
			try {
				ci = WTIntrospector.getClassInfo(classTarget);
			} catch (WTIntrospectionException e) {

				// This class doesn't exist in this moflet specification.
			}

			// This guards against self-derivation. If the source resolves to this class and the
			// same property name, reading it would recurse into this same property.
			if (ci != null && (ci != this || !p.getName().equals(WTStringUtilities.tail(constantValue, ".>")))) {
				PropertyDescriptor sourceOfDerivation =
						ci.getReadPropertyDescriptor(WTStringUtilities.tail(constantValue, ".>"));
				if (sourceOfDerivation != null) {
					// DefinedAs is copied only when the names agree, so a renamed derivation keeps
					// its own qualified definition set further down.
					if (p.getName().equals(WTStringUtilities.tail(current.derivedFrom, ".>"))) {

						// Only pull property "DefinedAs" if we have the same name.
						p.setValue("DefinedAs", sourceOfDerivation.getValue("DefinedAs"));
					}

					// Initial Value is supposed to be copied from derived source
					if (sourceOfDerivation.getValue("Initial Value") != null) {
						p.setValue("Initial Value", sourceOfDerivation.getValue("Initial Value"));
					}
					if (sourceOfDerivation.getValue("UpperLimit") != null) {
						p.setValue("UpperLimit", sourceOfDerivation.getValue("UpperLimit"));
					}
					if (sourceOfDerivation.getValue("StringCase") != null) {
						p.setValue("StringCase", sourceOfDerivation.getValue("StringCase"));
					}

					// These are allowed overrides
					if (sourceOfDerivation.getValue("Required") != null) {
						p.setValue("Required", sourceOfDerivation.getValue("Required"));
					}
					if (sourceOfDerivation.getValue("Changeable") != null) {
						p.setValue("Changeable", sourceOfDerivation.getValue("Changeable"));
					}
					if (sourceOfDerivation.getValue("Updateable") != null) {
						p.setValue("Updateable", sourceOfDerivation.getValue("Updateable"));
					}
				}
			}
		} else {
			// check if it is a constant

			Field constant = null;
			try {
				// A String constant named after the property, as produced by toConstant, marks the
				// property's defining class. When getField fails, the lookup is retried once with
				// the first letter lowered.
				constant = getBusinessClass().getField(WTStringUtilities.toConstant(constantValue));
			} catch (Exception e) {
				// Retry with a lower-cased first character
				if (Character.isUpperCase(constantValue.charAt(0)) && (constantValue.length() < 3 || Character.isLowerCase(constantValue.charAt(2)))) {
					constantValue = constantValue.substring(0, 1).toLowerCase() + constantValue.substring(1);
					try {
						constant = getBusinessClass().getField(WTStringUtilities.toConstant(constantValue));
						// When the retry succeeds, the descriptor is renamed to match the
						// constant. When it fails, constantValue reverts to the current name.
						p.setName(constantValue);
					} catch (Exception ez) {
						// Restore originalName
						constantValue = p.getName();
					}
				}
			}

			if (constant != null && constant.getType() == String.class) {
				try {
					// constantValue becomes the constant's value. That value, not the property
					// name, is then used below as the column name to look up.
					constantValue = (String) constant.get(null);
					p.setValue("DefinedAs",
							getLogicalClass(constant.getDeclaringClass()).getName() + '.' + p.getName());
				} catch (Exception ex) {
				}
			}
		}

		// When nothing set DefinedAs, it falls back to the declaring class of the getter, else the
		// setter, else this class. The name is always qualified by the logical, non-underscored
		// class.
		if (p.getValue("DefinedAs") == null) {
			Method m = p.getReadMethod();
			if (m == null) {
				m = p.getWriteMethod();
			}
			if (m != null) {
				p.setValue("DefinedAs", getLogicalClass(m.getDeclaringClass()).getName() + '.' + p.getName());
			} else {
				p.setValue("DefinedAs", getClassname() + '.' + p.getName());
			}
		}
		if (Rule.isExpert(p)) {
			p.setExpert(true);
		}

		// If not yet persistent, or derived from another property, look up the column by name,
		// then by "the" + name.

		boolean newPersistent = Boolean.TRUE.equals(p.getValue("Persistent"));
		// A column is searched only when the property is not yet persistent or is derived. The
		// name tried first is constantValue, or the DerivedFrom value when only that is known. The
		// second try is "the" plus the capitalized name.
		if ((newPersistent == false) || (current != null && current.derivedFrom != null)) {
			String mangledName = constantValue;
			if (((current == null) || (current.derivedFrom == null)) && Boolean.TRUE.equals(p.getValue("Derived")) &&
					p.getValue("DerivedFrom") != null) {
				mangledName = (String) p.getValue("DerivedFrom");
			}
			if (!setPersistenceProps(p, mangledName)) {
				// Some sort of "THE"+PropName
				setPersistenceProps(p, "the" + Character.toUpperCase(mangledName.charAt(0)) + mangledName.substring(1));
			}
		}

		// Set defaults for various properties.
		if (derived || p.getValue("Derived") != null) {
			// Already set.
		} else {
			if (current != null) {

				// Metamodel data on this property overrides all other reasoning.
				p.setValue("Derived", false);
			} else {

				// Without metamodel data, a persistent property is not derived; anything else is.
				if (Boolean.TRUE.equals(p.getValue("Persistent") )) {
					p.setValue("Derived", false);
				} else {
					p.setValue("Derived", true);
				}
			}

			p.setValue("Required", false);
			p.setValue("Localizable", !p.isHidden());
		}

		if (p.getValue("Changeable") == null) {
			// If we do not know, assume it can be changed.
			p.setValue("Changeable", ChangeableKind.NONE);
		}

		// The property is updateable only when Changeable is NONE and a setter exists.
		p.setValue("Updateable", p.getValue("Changeable") == ChangeableKind.NONE && p.getWriteMethod() != null);
	}

	/**
	 * Figure out persistence properties.
	 *
	 * @param  p  PropertyDescriptor.
	 * @param  mangledName Column name.
	 * @return Whether it found the column or not!
	 */
	private boolean setPersistenceProps(PropertyDescriptor p, String mangledName) throws WTIntrospectionException {
		try {
			if (getDatabaseInfo().getViewInfo() != null) {
				getDatabaseInfo().getViewInfo().getColumnDescriptor(mangledName);
			} else {
				getDatabaseInfo().getBaseTableInfo().getColumnDescriptor(mangledName);
			}
			p.setValue("Persistent", true);
			p.setValue("QueryName", mangledName);

			if (p.getValue("ModeledPersistentType") == null) {
				p.setValue("ModeledPersistentType", VARCHAR);
			}
			return true;
		} catch (WTIntrospectionException e) {
			if (getDatabaseInfo().getBaseTableInfo().isaComposite(mangledName)) {
				p.setValue("Persistent", true);
				p.setValue("QueryName", mangledName);
				p.setValue("ModeledPersistentType", BLOB);
				return true;
			}
			// Persistent is cleared only when no earlier lookup already set a QueryName. A failed
			// second try therefore does not undo a hit from the first.
			if (p.getValue("QueryName") == null) {
				p.setValue("Persistent", false);
				if (mangledName.indexOf('>') > 0) {
					p.setValue("QueryName", mangledName);
				}
			}
		}
		return false;
	}


	/**
	 * This is a depth-first walk of the descendent registry. The contains check relies on equality
	 * by classname, so each class appears once and cycles stop.
	 */
	private synchronized void accumulateDescendentInfosDirect(ArrayList d, String assertedClassname, boolean recurse)
			throws WTIntrospectionException {
		Iterator it;
		try {
			it = MappedRegistry.get("descendentRegistry.properties", absoluteDir).values(assertedClassname);
		} catch (WTException e) {
			throw new WTIntrospectionException(e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("accumulateDirect for " + assertedClassname);
		}
		while (it.hasNext()) {
			String classname = (String) it.next();
			if (logger.isDebugEnabled()) {
				logger.debug("Trying to obtain ClassInfo for " + classname);
			}
			ClassInfo i = WTIntrospector.getClassInfo(classname, absoluteDir);
			if (!d.contains(i)) {
				d.add(i);
				if (recurse) {
					accumulateDescendentInfosDirect(d, i.getClassname(), recurse);
				}
			}
		}
	}


	private void accumulateDescendents(String newClassname /* fully qualified, input */)
			throws WTIntrospectionException {
		if (allDescendentInfos == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("accumulateDescendents for " + newClassname);
			}
			try {
				// Collection the descendent classinfos in an array list
				ArrayList d = new ArrayList();
				accumulateDescendentInfosDirect(d, newClassname, true);
				// Because the null check is repeated without locking, a concurrent build may run
				// twice, but only the first array is kept.
				if (allDescendentInfos == null) {
					ClassInfo[] a = new ClassInfo[d.size()];
					d.toArray(a);

					if (allDescendentInfos == null) {
						allDescendentInfos = a;
					}
				}
			} finally {
			}
		}
	}


	// accumulateOtherRoles() accumulates the association roles of this class and its parents
	private void accumulateOtherRoles() throws WTIntrospectionException {
		if (otherSideRoles == null) {
			try {
				ArrayList r = new ArrayList();
				if (logger.isDebugEnabled()) {
					logger.debug("Accumulating Associations Roles for " + getClassname());
				}
				// process inherited information
				if (haveParentClass()) {
					addInfoRoles(r, getParentClassInfo());
				}
				for (int i = 0; i < getParentInterfaceInfos().length; i++) {
					addInfoRoles(r, getParentInterfaceInfos()[i]);
				}
				// process my own list of roles
				readMyRoles(r);
				RoleDescriptor a[] = new RoleDescriptor[r.size()];
				r.toArray(a);

				if (otherSideRoles == null) {
					otherSideRoles = a;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Accumulated " + otherSideRoles.length + " for " + getClassname());
				}
			} finally {
			}
		}
	}

	/**
	 * Accumulate interface property descriptors.
	 *
	 * @param    pd   Property descriptor to be updated
	 */
	private PropertyDescriptor
	forceTopDownReadPropertyInitialization(PropertyDescriptor pd) throws WTIntrospectionException {
		assert pd != null;
		if (logger.isTraceEnabled()) {
			logger.trace("forceTopDownReadPropertyInitialization " + pd.getName());
		}
		for (int i = 0; i < interfaces.length; i++) {
			pd = mergeReadPropertyDescriptor(pd, WTIntrospector.getClassInfo(interfaces[i], absoluteDir));
		}
		if (haveParentClass()) {
			pd = mergeReadPropertyDescriptor(pd, WTIntrospector.getClassInfo(parentClassname, absoluteDir));
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(getClassname() + " has no parent class.");
			}
		}
		return pd;
	}


	private PropertyDescriptor forceTopDownPropertyInitialization(PropertyDescriptor pd)
			throws WTIntrospectionException {
		assert pd != null;
		if (logger.isTraceEnabled()) {
			logger.trace("forceTopDownPropertyInitialization " + pd.getName());
		}
		for (int i = 0; i < interfaces.length; i++) {
			pd = mergePropertyDescriptor(pd, WTIntrospector.getClassInfo(interfaces[i], absoluteDir));
		}
		if (haveParentClass()) {
			pd = mergePropertyDescriptor(pd, WTIntrospector.getClassInfo(parentClassname, absoluteDir));
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(getClassname() + " has no parent class.");
			}
		}
		return pd;
	}


	/**
	 * Parent descriptors are merged by name into this class's own. Names found only in parents are
	 * placed before the original entries. Interfaces are merged first, then the parent class.
	 */
	private PropertyDescriptor[] forceTopDownInitialization(PropertyDescriptor[] p)
			throws WTIntrospectionException {
		assert p != null;
		if (logger.isTraceEnabled()) {
			logger.trace("forceTopDownInitialization " + getClassname());
		}
		HashMap pdHash = new HashMap();
		for (int i = 0; i < p.length; i++) {
			pdHash.put(p[i].getName(), p[i]);
		}
		for (int i = 0; i < interfaces.length; i++) {
			mergePropertyDescriptors(pdHash, WTIntrospector.getClassInfo(interfaces[i], absoluteDir));
		}
		if (haveParentClass()) {
			mergePropertyDescriptors(pdHash, WTIntrospector.getClassInfo(parentClassname, absoluteDir));
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(getClassname() + " has no parent class.");
			}
		}
		return putPropertyDescriptors(p, pdHash);
	}


	/**
	 * Collects and caches the PropertyDescriptors of this class, its super class
	 * and its super interfaces.
	 */

	private void accumulateProperties() throws WTIntrospectionException {
		if (properties == null) {
			PropertyDescriptor[] result = null;
			try {
				PropertyDescriptor[] p;
				PropertyDescriptor[] baseProperties = Introspector.
						getBeanInfo(getBusinessClass()).getPropertyDescriptors();
				if (getBusinessClass().isInterface() && getBusinessClass().getResource('_' + getBusinessClass().getSimpleName() + ".class") != null) {

					// If this is an interface, add in the generated class as well.
					if (logger.isTraceEnabled()) {
						logger.trace("Accumulating properties for " + getGeneratedClass(getBusinessClass()).getName());
					}
					List basePropertyList = Arrays.asList(baseProperties);
					ArrayList propertyList = new ArrayList(basePropertyList);
					PropertyDescriptor[] generatedProperties = Introspector.
							getBeanInfo(getGeneratedClass(getBusinessClass())).getPropertyDescriptors();
					if (logger.isTraceEnabled()) {
						logger.trace("   " + propertyList.size() + " " + generatedProperties.length);
					}

					propertyList.addAll(Arrays.asList(generatedProperties));
					// Passing generatedProperties as the target array only fixes the element type.
					// Because the list is longer than that array, toArray allocates a new one.
					p = (PropertyDescriptor[]) propertyList.toArray(generatedProperties);
					if (logger.isTraceEnabled()) {
						logger.trace("   " + propertyList.size() + " " + p.length);
					}
				} else {
					p = baseProperties;
				}

				if (logger.isTraceEnabled()) {
					logger.trace("Accumulating " + p.length + " properties for " + classname);
				}

				// Align the first-character case of property names with the modeled attributes.
				for (int i = 0; i < p.length; i++) {
					fixName(p[i]);
				}

				p = forceTopDownInitialization(p);
				for (int i = 0; i < p.length; i++) {
					if (logger.isTraceEnabled()) {
						logger.trace(
								classname + " accumulator[" + i + "]= " + p[i].getName() + " " +
										p[i].getValue("DefinedAs"));
					}
					accumulateDefaultExtensions(p[i]);
				}
				accumulatePropertyExtensions(p, getClassname());
				result = p;
				for (int i = 0; i < result.length; i++) {
					setPropertyLocalizables(result[i]);
				}
			} catch (NoClassDefFoundError e) {
				logger.error("NoClassDefFoundError occurred in Introspector.getBeanInfo( " + classname + " )");
				throw new wt.introspection.WTIntrospectionException(e);
			} catch (IntrospectionException e) {
				throw new WTIntrospectionException(e);
			}
			if (properties == null) {
				properties = result;
				// Descriptors cached one at a time before the full build are discarded, so later
				// lookups use the array only.
				propertyCache = null;
			}
		}
	}

	/**
	 * A bean property name is renamed only when the lowered form is a modeled attribute and the
	 * original is not. This keeps later lookups by the model name working.
	 */
	private synchronized void fixName(PropertyDescriptor p) throws WTIntrospectionException {
		AttributeDescriptor current = getAttribute(p.getName());

		if (current != null) {
			return; // no fix
		}
		String constantValue = p.getName();
		// Lower-case the first letter only when the second character is not part of an acronym.
		// For example, "Name" becomes "name", "ID" becomes "iD", but "URLs" stays unchanged
		// because charAt(2) is upper case.
		if (Character.isUpperCase(constantValue.charAt(0)) && (constantValue.length() < 3 || Character.isLowerCase(constantValue.charAt(2)))) {
			constantValue = constantValue.substring(0, 1).toLowerCase() + constantValue.substring(1);
			if (getAttribute(constantValue) != null) {
				p.setName(constantValue);
			}
		}
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE" }, justification = "Leave the code, in case the line that sets the value is uncommented.")
	private synchronized void accumulatePropertyExtensions(PropertyDescriptor p[], String assertedClassname)
			throws WTIntrospectionException {
		Throwable exception = null;
		try {
			// Walk through AttributeDesciptors

			if (logger.isDebugEnabled()) {
				logger.debug("Accumulating Property Extensions for " + getClassname());
				logger.debug(classname + "'s attributes has " + myAttributes.length + " entries.");
			}
			// Applies the model's attribute data over the bean defaults, matching names by
			// getIndex.
			for (int i = 0; i < myAttributes.length; i++) {
				// Set appropriate properties in the array of PropertyDescriptors
				int index = getIndex(myAttributes[i].name, p);
				if (index > -1) {
					PropertyDescriptor temp = p[index];

					// If derived is false, DerivedFrom is not set
					if (myAttributes[i].derivedFrom != null) {
						temp.setValue("Derived", true);
						temp.setValue("DerivedFrom", myAttributes[i].derivedFrom);
					} else {
						temp.setValue("Derived", false);
					}

					if (myAttributes[i].stringCase != null) {
						temp.setValue("StringCase", CaseKind.toEnum(myAttributes[i].stringCase));
					}

					if (myAttributes[i].initialValue != null) {
						// An attribute with a value set gets an enumerated initial value, and only
						// when that value is selectable. An unparseable value is logged and
						// skipped.
						if (myAttributes[i].valueSetGetter != null) {
							try {
								EnumeratedType value = EnumeratedTypeUtil.toEnumeratedType(
										(String) myAttributes[i].initialValue);
								if (value.isSelectable()) {
									temp.setValue("Initial Value", value);
								}
							} catch (wt.util.WTInvalidParameterException siz) {
								if (logger.isDebugEnabled()) {
									logger.debug(siz);
								}
							}
						} else {
							temp.setValue("Initial Value", myAttributes[i].initialValue);
						}
					}

					if (myAttributes[i].required) {
						temp.setValue("Required", true);
					}

					if (myAttributes[i].changeable != null) {
						temp.setValue("Changeable", ChangeableKind.toEnum(myAttributes[i].changeable));
					}

					// This overwrites any earlier Updateable value. Unlike
					// accumulateDefaultExtensions, it does not require a setter.
					temp.setValue(
							"Updateable",
							temp.getValue("Changeable") == ChangeableKind.NONE);

					if (myAttributes[i].lowerLimit != null) {
						temp.setValue("LowerLimit", myAttributes[i].lowerLimit);
					}
					if (myAttributes[i].constrainedType != null) {
						temp.setValue("ConstrainedType", myAttributes[i].constrainedType);
					}

					if (!myAttributes[i].localizable) {
						temp.setValue("Localizable", false);
					}

					if (myAttributes[i].persistent) {
						if (myAttributes[i].modeledPersistentType != VARCHAR) {
							temp.setValue("ModeledPersistentType",
									myAttributes[i].modeledPersistentType);
						}
					}

					if (myAttributes[i].upperLimit != null) {
						// We need to "bounds limit" the length to the max SQL string
						// size if the "ModeledPersistentType" is VARCHAR.
						if (myAttributes[i].upperLimit instanceof Integer && (Integer) myAttributes[i].upperLimit >
								ColumnDescriptor.MAX_SQL_STRING_SIZE) {
							if (temp.getValue("ModeledPersistentType") != null) {
								if (((Integer) temp.getValue("ModeledPersistentType")).equals(VARCHAR)) {
									myAttributes[i].upperLimit =
											ColumnDescriptor.MAX_SQL_STRING_SIZE;
								}
							}
						}
						temp.setValue("UpperLimit", myAttributes[i].upperLimit);
					}

					// If there is a valueSet defined...
					if (myAttributes[i].valueSetGetter != null) {
						Object values = null;
						try {
							// Attempt to retrieve the getter for the array of objects that
							// represents the valueSet.  If the attribute declaration
							// includes a valueSetType, use that type to determine
							// what class to look in for the getter method that returns
							// the array; otherwise use the class of the property.
							Class type;
							if (myAttributes[i].valueSetType != null) {
								type = loadClass(myAttributes[i].valueSetType);
							} else {
								type = temp.getPropertyType();
							}

							if (type != null) {
								Method getter = type.getMethod(myAttributes[i].valueSetGetter, (Class[]) null);
								if (getter != null) {
									// If we have a getter, put into the PropertyDescriptor
									temp.setValue("ValueSetMethod", getter);
								}
							}
						} catch (java.lang.NoSuchMethodException e) {
							System.err.println("Failed to obtain " + myAttributes[i].valueSetGetter
									+ " method for " + getClassname() + "."
									+ temp.getName());
						}
					}
					// A single-descriptor array is done after its one match, which saves scanning
					// the rest of the attributes.
					if (p.length == 1) {
						return;
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(myAttributes[i].name + " not found in the PropertyDescriptor array.");
					}
				}
			}
		} finally {
			// exception is never assigned, so this finally block never throws.
			if (exception != null) {
				throw new WTIntrospectionException(exception);
			}
		}
	}


	private void addInfoRoles(ArrayList r, ClassInfo ci)
			throws WTIntrospectionException {
		RoleDescriptor[] otherSideRoles = ci.getOtherSideRoles();

		if (logger.isDebugEnabled()) {
			logger.debug(ci.getClassname() + " otherSideRoles: " + otherSideRoles.length);
		}

		for (int j = 0; j < otherSideRoles.length; j++) {
			addRole(r, otherSideRoles[j]);
		}
	}

	/**
	 * Entries already present in pd are replaced in place. New entries go before the existing
	 * ones, which keeps the indexes of the originals shifted by a fixed amount.
	 */
	private PropertyDescriptor[] putPropertyDescriptors(PropertyDescriptor[] pd, HashMap pdHash)
			throws WTIntrospectionException {
		ArrayList arrayList = null;
		for (Iterator i = pdHash.values().iterator(); i.hasNext(); ) {
			PropertyDescriptor pdr = (PropertyDescriptor) i.next();
			int index = getIndex(pdr.getName(), pd);
			if (index < 0) {
				if (arrayList == null) {
					arrayList = new ArrayList();
				}
				arrayList.add(pdr);
			} else {
				pd[index] = pdr;
			}
		}
		if (arrayList == null) {
			return pd;
		} else {
			PropertyDescriptor[] newPd = new PropertyDescriptor[arrayList.size() + pd.length];
			arrayList.toArray(newPd);
			System.arraycopy(pd, 0, newPd, arrayList.size(), pd.length);
			return newPd;
		}
	}

	/**
	 * Adds an associationRole if it is not a duplicate entry.
	 *
	 * @param  r  List of roles.
	 * @param  od Role to add.
	 * @exception WTIntrospectionException Thrown if introspection fails.
	 */
	private void addRole(ArrayList r, RoleDescriptor od) throws WTIntrospectionException {
		addRole(r, od, -1);
	}

	/**
	 * Private helper to avoid adding many equivalent roles of a single, candidate which survives comparison.
	 */
	private void addRole(ArrayList<RoleDescriptor> r, RoleDescriptor od, int targetIx)
			throws WTIntrospectionException {
		int ix = r.indexOf(od);

		if (ix >= 0) {

			// If the candidate survives, delete other entries all recompare all entries - recursive function
			// without the one which just survived.

			RoleDescriptor survivor = r.get(ix);
			if (removeDuplicateRole(r, ix, od)) {
				// Take the removed entry's position if no target is given or it was autoNavigate.

				if (targetIx < 0 || survivor.isAutoNavigate()) {
					targetIx = ix;
				}
				addRole(r, od, targetIx);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("  " + od + " not added.");
				}
			}
		} else {

			if (targetIx == -1) {
				r.add(od);
			} else {
				r.add(targetIx, od);
			}
		}
	}

	/**
	 * Returns true only after removing the old entry at ix. Equal link infos keep the old entry.
	 * With the same other-side class, the more specific link or class pair wins. Otherwise the old
	 * entry yields to a link or class that is equal or more specific, and passes on its
	 * autoNavigate flag.
	 */
	private boolean removeDuplicateRole(ArrayList r, int ix, RoleDescriptor od) throws WTIntrospectionException {
		RoleDescriptor old = (RoleDescriptor) r.get(ix);

		LinkInfo oldLinkInfo = old.getLinkInfo();
		LinkInfo newLinkInfo = od.getLinkInfo();

		// If link infos are same, bail anyway.

		if (oldLinkInfo.equals(newLinkInfo)) {
			return false;
		}

		// If otherside's validClassInfo equal, the party with the more specific linkinfo wins

		if (old.getOtherRole().getValidClassInfo().equals(od.getOtherRole().getValidClassInfo())) {

			// Remove one that is derived from the other

			if (newLinkInfo.isSuperclassOf(oldLinkInfo) ||
					od.getValidClassInfo().isSuperclassOf(old.getValidClassInfo()) &&
							od.getOtherRole().getValidClassInfo().isSuperclassOf(
									old.getOtherRole().getValidClassInfo())) {
				// Favor the more specific
				r.remove(ix);
				return true;
			}
		} else if (oldLinkInfo.isSuperclassOf(newLinkInfo) ||
				(old.getValidClassInfo().equals(od.getValidClassInfo()) ||
						old.getValidClassInfo().isSuperclassOf(od.getValidClassInfo())) &&
				(old.getOtherRole().getValidClassInfo().equals(od.getOtherRole().getValidClassInfo()) ||
						old.getOtherRole().getValidClassInfo().isSuperclassOf(
								od.getOtherRole().getValidClassInfo()))) {
			// Remove the Older, bring along autoNavigate.
			r.remove(ix);
			if (old.isAutoNavigate()) {
				od.setAutoNavigate(true);
			}
			return true;
		}

		return false;
	}

	/**
	 *
	 * @param o the object to compare with.
	 * @return <tt>true</tt> if this ClassInfo equals the one passed.
	 * The equality of a <code>ClassInfo</code> instance is implied by equality of their <code>classname</code> instances.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o instanceof ClassInfo) {
			if (classname.equals(((ClassInfo) o).classname)) {
				return true;
			}
		}
		return false;
	}

	/**
	 *
	 * @return an int which is simply the hash code of the classname or, by default, the ClassInfo hash Code.
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return classname != null ? classname.hashCode() : super.hashCode();
	}


	/**
	 * Returns the potential values of the attribute as specified by the model.
	 *
	 * @param  attrib Attribute name.
	 * @return values    May be null.
	 * @exception WTIntrospectionException Thrown if introspection fails.
	 */
	public Object[] getAttributeValueSet(String attrib) throws WTIntrospectionException {
		PropertyDescriptor temp = getPropertyDescriptor(attrib);
		if (temp != null) {
			Method getter = (Method) temp.getValue("ValueSetMethod");
			if (getter != null) {
				try {
					return (Object[]) getter.invoke(null, (Object[]) null);
				} catch (Exception e) {
					throw new WTIntrospectionException(e);
				}
			}
		}
		return null;
	}

	/**
	 * Returns a <code>Class</code> object for the associated business class.
	 *
	 * @return the <code>Class</code> object of the associated business class
	 */
	public Class getBusinessClass() throws WTIntrospectionException {
		if (myBusinessClass == null) {
			myBusinessClass = loadClass(classname);
		}
		return myBusinessClass;
	}


	/**
	 * Returns the classname of this <code>ClassInfo</code> object.
	 *
	 *@return the <code>String</code> form of the classname
	 */
	public String getClassname() {
		return classname;
	}


	/**
	 * Returns the concrete <code>Class</code> object for the associated business class,
	 * which itself may be an interface.
	 *
	 *@return the <code>Class</code> object of the associated concrete class, or null if there is none.
	 */
	public Class getConcreteClass() throws WTIntrospectionException {
		if (myConcreteClass == null) {
			if (isConcrete()) {
				myConcreteClass = loadClass(concreteClassname);
			}
		}
		return myConcreteClass;
	}

	/**
	 * @return the member of the attribute's constrained enumerated type, or null if it has none.
	 */
	public static EnumeratedType getConstrainedEnum(Class businessClass, String attr, String member) {
		String constraint = null;
		try {
			constraint = (String) WTIntrospector.getClassInfo(businessClass).getPropertyDescriptor(attr).getValue(
					"ConstrainedType");
		} catch (wt.introspection.WTIntrospectionException e) {
		}

		if (constraint == null) {
			return null;
		}
		return EnumeratedTypeUtil.toEnumeratedType(constraint, member);
	}


	/**
	 * @return database info for this class
	 */
	public DatabaseInfo getDatabaseInfo() {
		return dbInfo;
	}

	/**
	 * @return information for all direct and indirect subclasses.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "EI_EXPOSE_REP" }, justification = "Tough bananas.")
	public ClassInfo[] getDescendentInfos() throws WTIntrospectionException {
		if (allDescendentInfos == null) {
			accumulateDescendents(classname);
		}
		return allDescendentInfos;
	}

	/**
	 * @return information for only the direct subclasses.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "EI_EXPOSE_REP" }, justification = "Tough bananas.")
	public ClassInfo[] getDirectDescendentInfos() throws WTIntrospectionException {
		if (directDescendentInfos == null) {
			try {
				// Collection the descendent classinfos in an array list
				ArrayList d = new ArrayList();
				accumulateDescendentInfosDirect(d, classname, false);

				if (directDescendentInfos == null) {
					ClassInfo[] a = new ClassInfo[d.size()];
					d.toArray(a);

					if (directDescendentInfos == null) {
						directDescendentInfos = a;
					}
				}
			} finally {
			}
		}
		return directDescendentInfos;
	}

	public String getDisplayName() {
		// First, see if there is localized text file
		Locale locale = WTContext.getContext().getLocale();
		return getDisplayName(locale);
	}

	public String getDisplayName(Locale locale) {
		// First, see if there is localized text file
		String displayName = resourceLookup(DISPLAY_NAME, locale);
		// If not, create same camel-cased message
		if (displayName == null) {
			return WTStringUtilities.toDisplayName(WTStringUtilities.tail(classname, '.'));
		}
		return displayName;
	}

	/**
	 * Returns 0 when the business class has no accessible static long EXTERNALIZATION_VERSION_UID.
	 */
	public long getExternalizationVersionUID() {
		try {
			return getBusinessClass().getField("EXTERNALIZATION_VERSION_UID").getLong(null);
		} catch (Exception e) {
		}
		return 0;
	}


	/**
	 * The match ignores case on the first character only and compares the rest exactly. For
	 * example, "Name" matches "name", but "nAme" does not.
	 */
	private static int getIndex(String propName, PropertyDescriptor p[]) throws WTIntrospectionException {
		if (p != null) {
			for (int i = 0; i < p.length; i++) {
				if (p[i].getName().length() == propName.length()) {
					// The exact-length check above ensures regionMatches compares the whole name
					// and not just a prefix.
					if (p[i].getName().regionMatches(true, 0, propName, 0, 1) &&
							p[i].getName().regionMatches(1, propName, 1, propName.length() - 1)) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	String[] getInterfaces() {
		return interfaces;
	}


	public String getOpenIcon() throws WTIntrospectionException {
		if (openIcon == null) {
			setIconDefault(OPEN_ICON);
		}

		return openIcon;
	}


	public RoleDescriptor getOtherSideRole(String roleName) throws WTIntrospectionException {
		return getOtherSideRole(roleName, null);
	}


	public RoleDescriptor getOtherSideRole(String roleName, LinkInfo li) throws WTIntrospectionException {

		// Make sure the roles are accumulated
		if ((getOtherSideRoles() == null) == false) {
			for (int i = 0; i < otherSideRoles.length; i++) {
				if (otherSideRoles[i].getName().equals(roleName)) {

					// Make sure that if linkinfo is specified, it equals!
					if (li == null || li.equals(otherSideRoles[i].getLinkInfo())) {
						return otherSideRoles[i];
					}
				}
			}
		}
		return null;
	}


	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "EI_EXPOSE_REP" }, justification = "Tough bananas.")
	public RoleDescriptor[] getOtherSideRoles() throws WTIntrospectionException {
		if (otherSideRoles == null) {
			accumulateOtherRoles();
		}
		return otherSideRoles;
	}

	/**
	 * Returns the introspection info for the parent class
	 *
	 * @return the <code>ClassInfo</code> for the parent class, if any.
	 */
	public ClassInfo getParentClassInfo() throws WTIntrospectionException {
		if (myParentClass == null) {
			if (haveParentClass()) {
				myParentClass = WTIntrospector.getClassInfo(parentClassname, absoluteDir);
			}
		}
		return myParentClass;
	}

	/**
	 * Returns the fully qualified parent class name.
	 *
	 * @return the <code>String</code> form of the name of the parent class
	 */
	public String getParentClassname() {
		return parentClassname;
	}

	/**
	 * @return A collection of <code>ClassInfo</code> objects that represent the parent interfaces.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "EI_EXPOSE_REP" }, justification = "Tough bananas.")
	public ClassInfo[] getParentInterfaceInfos() throws WTIntrospectionException {
		if (myParentInterfaces == null) {
			if (interfaces != null) {
				ClassInfo[] temp = new ClassInfo[interfaces.length];
				for (int i = 0; i < interfaces.length; i++) {
					temp[i] = WTIntrospector.getClassInfo(interfaces[i], absoluteDir);
				}
				myParentInterfaces = temp;
			}
		}
		return myParentInterfaces;
	}

	//
	// Property Access Methods
	//
	/**
	 * Returns a PropertyDescriptor for the attribute that matches the
	 * specified name, if one exists.
	 *
	 * @param  attributeName  PropertyDescriptor name.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "REC_CATCH_EXCEPTION" }, justification = "Just rethrowing any exception anyway.")
	public PropertyDescriptor getPropertyDescriptor(String attributeName) throws WTIntrospectionException {
		Object[] arguments = { attributeName, classname };
		LOG.enter(SIMPLE_CLASSNAME, "getPropertyDescriptor(String)", arguments);

		// A name such as "theFoo" is first retried as "foo", the form Introspector.decapitalize
		// yields. The guard on charAt(3) means a bare "the" throws
		// StringIndexOutOfBoundsException. If the shorter name fails, lookup falls through to the
		// name as given.
		if (attributeName.startsWith("the")
				&& Character.isUpperCase(attributeName.charAt(3))) {
			String altName = Introspector.decapitalize(attributeName
					.substring("the".length()));
			try {
				return getPropertyDescriptor(altName);
			} catch (WTIntrospectionException nf) {
				// Fall back to the name as given
			}
		}
		PropertyDescriptor returnDescriptor = null;

		// Once the full property array is built, it is the only source consulted and the per-name
		// cache is ignored. accumulateProperties clears propertyCache at that point.
		if (properties != null) {
			returnDescriptor = getPropertyDescriptor(attributeName,
					getPropertyDescriptors());
		} else {
			// Avoid some unnecessary hashcode work

			if (propertyCache != null) {
				// The cache may be dropped concurrently by accumulateProperties. An NPE here is
				// taken to mean the full array now exists, and the lookup is repeated against it.
				try {
					returnDescriptor = (PropertyDescriptor) propertyCache.
							get(attributeName);
				} catch (NullPointerException e) {
					returnDescriptor = getPropertyDescriptor(attributeName, getPropertyDescriptors());
				}
			}

			if (returnDescriptor == null) {
				// Building a single descriptor is serialized per ClassInfo, because the merge and
				// extension steps mutate shared descriptors and call synchronized helpers.
				synchronized (this) {
					if (isValidPropertyName(attributeName)) {
						WTPropertyDescriptor descr;

						try {

							// Try the default accessors
							if (RUNTIME_MODE) {
								descr = new WTPropertyDescriptor(attributeName, getBusinessClass());

							} else {
								descr = new WTPropertyDescriptor(
										attributeName,
										null,
										null);

							}
						} catch (Exception e) {
							// Try "getName"
							final String getterName = "get" + Character.toUpperCase(attributeName.charAt(0)) +
									attributeName.substring(1);

							try {
								descr = new WTPropertyDescriptor(attributeName, getBusinessClass(), getterName, null);
							} catch (Exception ex2) {

								// Try "isName"
								final String getterName2 = "is" +
										Character.toUpperCase(attributeName.charAt(0)) +
										attributeName.substring(1);
								try {
									descr = new WTPropertyDescriptor(attributeName, getBusinessClass(), getterName2,
											null);
								} catch (Exception ex3) {

									// Try "setName"
									final String setterName = "set" +
											Character.toUpperCase(attributeName.charAt(0)) +
											attributeName.substring(1);

									try {
										descr = new WTPropertyDescriptor(attributeName, getBusinessClass(), null,
												setterName);
									} catch (Exception ex4) {
										throw new WTIntrospectionException(
												"PropertyDescriptor not found for '" +
														attributeName + "' attribute in the class: " + classname);
									}
								}
							}
						}

						if (logger.isTraceEnabled()) {
							logger.trace("Accumulating property " + attributeName + " for " + classname);
						}
						// The order is fixed. The name is aligned to the model first, then
						// inherited descriptors are merged top-down, then defaults are set, and
						// finally the model's attribute data overrides them.
						fixName(descr);
						PropertyDescriptor newDisc = forceTopDownPropertyInitialization(descr);
						accumulateDefaultExtensions(newDisc);
						PropertyDescriptor[] arr = new PropertyDescriptor[] { newDisc };
						accumulatePropertyExtensions(arr, getClassname());
						returnDescriptor = arr[0];
						setPropertyLocalizables(returnDescriptor);
						// The result is cached only while the full array is absent. After that,
						// the array is authoritative.
						if (properties == null) {
							if (propertyCache == null) {
								propertyCache = new HashMap();
							}
							propertyCache.put(attributeName, returnDescriptor);
						}
						if (logger.isTraceEnabled()) {
							logger.trace(WTIntrospector.getQualifiedName(returnDescriptor) +
									" CONSTRAINED_TYPE = " +
									returnDescriptor.getValue("ConstrainedType"));
						}
					} else {
						throw new WTIntrospectionException("No PropertyDescriptor for invalid name '" +
								attributeName + "' attribute in the class: " + classname);
					}
				}
			}
		}

		if (returnDescriptor == null) {
			throw new WTIntrospectionException("PropertyDescriptor not found for '" +
					attributeName + "' attribute in the class: " + classname);
		}

		LOG.exit(SIMPLE_CLASSNAME, "getPropertyDescriptor(String)", returnDescriptor.getName());
		return returnDescriptor;
	}

	private static boolean isValidPropertyName(String name) {
		return name != null && name.indexOf('.') == -1;
	}


	private static PropertyDescriptor getPropertyDescriptor(String propName, PropertyDescriptor p[])
			throws WTIntrospectionException {
		int i = getIndex(propName, p);
		if (i > -1) {
			return p[i];
		}
		return null;
	}

	/**
	 * Returns an array of <code>PropertyDescriptor</code> objects for this
	 * <code>ClassInfo</code> object.
	 *
	 * @return PropertyDescrtiptor attributes for this <code>ClassInfo</code> object
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "EI_EXPOSE_REP" }, justification = "Tough bananas.")
	public PropertyDescriptor[] getPropertyDescriptors() throws WTIntrospectionException {
		if (properties == null) {
			accumulateProperties();
		}
		return properties;
	}


	/**
	 * This has a side effect. When no localized name exists, the property is marked hidden and
	 * non-localizable, and a camel-case split name is returned. When a name is found, "DE" is set.
	 */
	static public String getPropertyDisplayName(PropertyDescriptor prop, Locale locale) {
		// First, see if there is localized text file
		String displayName = null;
		if (prop.isHidden() == false) {
			displayName = resourceLookup(DISPLAY_NAME, (String) prop.getValue("DefinedAs"), locale);
		}

		// If not, create same camel-cased message
		if (displayName == null) {
			prop.setHidden(true);
			prop.setValue("Localizable", !prop.isHidden());
			return WTStringUtilities.toDisplayName(prop.getName());
		} else {
			prop.setValue("DE", Boolean.TRUE);
		}
		return displayName;
	}

	/**
	 * When there is no localized description, this falls back to the display name, which may hide
	 * the property.
	 */
	static public String getPropertyShortDescription(PropertyDescriptor prop, Locale locale) {

		// First, see if there is localized text file

		String displayName = null;
		if (prop.isHidden() == false) {
			displayName = resourceLookup(SHORT_DESCRIPTION, (String) prop.getValue("DefinedAs"), locale);
		}

		// If not, create same camel-cased message
		if (displayName == null) {
			return getPropertyDisplayName(prop, locale);
		}
		return displayName;
	}

	/**
	 * Returns a PropertyDescriptor for the attribute that matches the
	 * specified name, if one exists.
	 *
	 * @param  attributeName The name of the attribute to find
	 * @return Property
	 */
	public PropertyDescriptor getReadPropertyDescriptor(String attributeName) throws WTIntrospectionException {
		Object[] arguments = { attributeName, classname };
		LOG.enter(SIMPLE_CLASSNAME, "getReadPropertyDescriptor(String)", arguments);

		if (attributeName.startsWith("the")
				&& Character.isUpperCase(attributeName.charAt(3))) {
			String altName = Introspector.decapitalize(attributeName
					.substring("the".length()));
			try {
				return getReadPropertyDescriptor(altName);
			} catch (WTIntrospectionException nf) {
				// Fall back to the name as given
			}
		}
		PropertyDescriptor returnDescriptor = null;

		if (properties != null) {
			returnDescriptor = getPropertyDescriptor(attributeName,
					getPropertyDescriptors());
		} else {
			// Avoid some unnecessary hashcode work

			if (propertyCache != null) {
				try {
					returnDescriptor = (PropertyDescriptor) propertyCache
							.get(attributeName);
				} catch (NullPointerException e) {
					returnDescriptor = getPropertyDescriptor(attributeName,
							getPropertyDescriptors());
				}
			}

			if (returnDescriptor == null) {
				// The read-only cache is created lazily. On first creation there is nothing to
				// read, so the lookup is skipped.
				if (readPropertyCache == null) {
					readPropertyCache = new HashMap();
				} else {
					returnDescriptor = (PropertyDescriptor) readPropertyCache
							.get(attributeName);
				}
			}

			if (returnDescriptor == null) {
				synchronized (this) {
					if (isValidPropertyName(attributeName)) {
						// Try "getName"
						final String getterName = "get" +
								Character.toUpperCase(attributeName.charAt(0)) +
								attributeName.substring(1);
						WTPropertyDescriptor descr;

						try {
							descr = new WTPropertyDescriptor(attributeName, getBusinessClass(), getterName, null);
						} catch (Exception e) {
							// Try "isName"
							final String getterName2 = "is" + Character.toUpperCase(attributeName.charAt(0)) +
									attributeName.substring(1);
							try {
								descr = new WTPropertyDescriptor(attributeName, getBusinessClass(), getterName2, null);
							} catch (Exception ex2) {
								throw new WTIntrospectionException(ex2);
							}
						}

						if (logger.isTraceEnabled()) {
							logger.trace("Accumulating read property " + attributeName + " for " + classname);
						}
						fixName(descr);
						PropertyDescriptor newDisc = forceTopDownReadPropertyInitialization(descr);
						accumulateDefaultExtensions(newDisc);

						// Read descriptors default to updateable when nothing earlier decided
						// otherwise, before the model's attribute data can still override the
						// value.
						if (newDisc.getValue("Updateable") == null) {
							newDisc.setValue("Updateable", true);
						}

						PropertyDescriptor[] arr = new PropertyDescriptor[] { newDisc };

						accumulatePropertyExtensions(arr, getClassname());
						returnDescriptor = arr[0];
						setPropertyLocalizables(returnDescriptor);
						// readPropertyCache is separate from propertyCache. The two can hold
						// different descriptors for the same name, because read lookups never fall
						// back to setters.
						if (properties == null) {
							if (readPropertyCache == null) {
								readPropertyCache = new HashMap();
							}
							readPropertyCache.put(attributeName, returnDescriptor);
						}
						if (logger.isTraceEnabled()) {
							logger.trace(WTIntrospector.getQualifiedName(returnDescriptor) +
									" CONSTRAINED_TYPE = " +
									returnDescriptor.getValue("ConstrainedType"));
						}
					} else {
						throw new WTIntrospectionException("No PropertyDescriptor for invalid name '" +
								attributeName + "' attribute in the class: " + classname);
					}
				}
			}
		}

		if (returnDescriptor == null) {
			throw new WTIntrospectionException("read-only PropertyDescriptor not found for '" +
					attributeName + "' attribute in the class: " + classname);
		}
		LOG.exit(SIMPLE_CLASSNAME, "getReadPropertyDescriptor(String)", returnDescriptor.getName());
		return returnDescriptor;
	}

	/**
	 * Get root container for a property path.  This is proper method
	 * should use to get parent in path, as it resolves constrained types.
	 *
	 * @param path Property path separated by '.' or '>'.
	 * @param container Class the path starts from.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "REC_CATCH_EXCEPTION" }, justification = "Just rethrowing any exception anyway.")
	private static Class
	getRootContainer(String path, Class container) throws WTIntrospectionException {
		Object[] arguments = { path, container };
		LOG.enter(SIMPLE_CLASSNAME, "getRootContainer(String,Class)", arguments);

		// Check way down the path of indirection
		StringTokenizer st = new StringTokenizer(path, ".>");

		// Indirect query string may introduce error.  Handle.
		Method m;
		while (st.hasMoreTokens()) {
			String attrib = st.nextToken();
			// Discard final value.  This is not the class we're looking for,
			// as we are building a container.
			if (st.hasMoreTokens()) {
				// Follow the public getter, resolving constrained types
				try {
					m = container.getMethod(WTStringUtilities.getterName(attrib), (Class[]) null);

					try {
						String classname = container.getName();
						ClassInfo ci = WTIntrospector.getClassInfo(classname);

						String temp = (String) ci.getPropertyDescriptor(
								attrib).getValue("ConstrainedType");
						if (logger.isTraceEnabled()) {
							logger.trace("container(1) " + container);
						}
						if (temp == null) {
							container = m.getReturnType();
						} else {
							// Find its class!
							container = Class.forName(temp);
						}
						if (logger.isTraceEnabled()) {
							logger.trace("container(2) " + container);
						}
					} catch (Exception e) {
						// Can't seem to find prop descriptor; return plain
						// handle for now
						container = m.getReturnType();
						if (logger.isTraceEnabled()) {
							logger.trace(e.toString());
							logger.trace("container(e) " + container);
						}
					}

				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("Searching for: " + path);
						logger.debug("  " + container + " does not have a " +
								WTStringUtilities.getterName(attrib));
					}
				}
			}
		}

		LOG.exit(SIMPLE_CLASSNAME, "getRootContainer(String,Class)", container);
		return container;
	}

	/**
	 * Returns Evolvable, Externalizable or Serializable, the first of these the business class
	 * implements, or null if it implements none of them.
	 */
	public Class getSerializableType() {
		// Evolvable is checked first because it is the most specific. If the business class fails
		// to load, the exception's class is returned instead of null.
		try {
			if (EVOLVABLE != null && EVOLVABLE.isAssignableFrom(getBusinessClass())) {
				return EVOLVABLE;
			} else if (Externalizable.class.isAssignableFrom(getBusinessClass())) {
				return Externalizable.class;
			} else if (Serializable.class.isAssignableFrom(getBusinessClass())) {
				return Serializable.class;
			}
		} catch (Exception e) {
			return e.getClass();
		}
		return null;
	}

	/**
	 * @return value of serialVersionUID on the BusinessClass or 0.
	 */
	public long getSerialVersionUID() {
		try {
			return ObjectStreamClass.lookup(getBusinessClass()).getSerialVersionUID();
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Returns the standard icon associated with this Class.
	 *
	 * @return the standard icon
	 */
	public String getStandardIcon() throws WTIntrospectionException {

		if (standardIcon == null) {
			setIconDefault(STANDARD_ICON);
		}
		return standardIcon;
	}


	public boolean hasDisplayName() {
		return resourceLookup(DISPLAY_NAME, WTContext.getContext().getLocale()) != null;
	}


	/**
	 * Returns if this <code>ClassInfo</code> object has has a different class
	 * indicated for its parent.
	 *
	 * @return if this <code>ClassInfo</code> object has a different class
	 * indicated for its parent.
	 */
	protected boolean haveParentClass() {
		// In runtime mode, a parent without a registered info object is treated as absent.
		return (parentClassname != null) && (parentClassname.length() > 0) && (!RUNTIME_MODE ||
				Rule.hasInfoObject(parentClassname));
	}

	/**
	 * Returns if this <code>ClassInfo</code> object names a concrete class.
	 *
	 * @return if this <code>ClassInfo</code> object names a concrete class.
	 */
	public boolean isConcrete() {
		return (concreteClassname != null) && (concreteClassname.length() > 0);
	}


	/**
	 * @return whether this class is localizable or not.
	 */
	public boolean isLocalizable() {
		return localizable;
	}

	/**
	 * Returns if this <code>ClassInfo</code> object is persistable.
	 *
	 * @return whether this <code>ClassInfo</code> object is persistable.
	 */
	public boolean isPersistable() {
		return persistable;
	}

	/**
	 * @return how objects of this class are stored in the datastore.
	 */
	public DatastoreElementType getDatastoreElementType() {
		return datastoreElementType;
	}

	/**
	 * @return the data type, resolved from the parent class and persistable parent interfaces.
	 */
	public DataType getDataType() throws WTIntrospectionException {

		// The data type is resolved from the parent class, then combined with persistable
		// interfaces by priority. A concrete class left at DEFAULT becomes USER. In that case
		// dataTypeSet stays false, but USER no longer satisfies the guard, so it is not
		// recomputed.
		if (dataTypeSet == false && (dataType == null || dataType == DataType.DEFAULT) &&
				datastoreElementType == DatastoreElementType.TABLE) {
			if (haveParentClass()) {
				dataType = getParentClassInfo().getDataType();
			} else {
				dataType = DataType.DEFAULT;
			}

			ClassInfo ci[] = getParentInterfaceInfos();
			for (int i = 0; i < ci.length; i++) {
				if (ci[i].isPersistable()) {
					if (logger.isTraceEnabled()) {
						logger.trace(
								"My dataType: " + dataType + ", " + ci[i].getClassname() + "'s: "
										+ ci[i].getDataType());
					}
					dataType = dataType.priority(ci[i].getDataType());
				}
			}

			if (dataType == DataType.DEFAULT && isConcrete()) {
				dataType = DataType.USER;
			} else {
				dataTypeSet = true;
			}
		}
		return dataType;
	}


	private boolean isSuperclassOf(Class newclass) throws WTIntrospectionException {
		return (getBusinessClass().equals(newclass) == false) && getBusinessClass().isAssignableFrom(newclass);
	}


	/**
	 * When both business classes are loaded, a direct assignability check is used, and a class is
	 * not its own superclass. Otherwise the code scans the descendent list, which compares by
	 * identity, so it relies on one ClassInfo instance per class.
	 */
	public boolean isSuperclassOf(ClassInfo ci) throws WTIntrospectionException {

		if (myBusinessClass != null && ci.myBusinessClass != null) {
			// Perform the class check here because direct hierarchy check is faster
			return isSuperclassOf(ci.myBusinessClass);
		}

		// If direct heirarchy is not established (one of the class has not been loaded) be a bit
		// slower and check the descendents.

		ClassInfo cis[] = getDescendentInfos();
		for (int i = 0; i < cis.length; i++) {
			if (ci == cis[i]) {
				// Is a subtype.
				return true;
			}
		}
		return false;
	}

	/**
	 * Get Column Descriptors Corresponding To Attribute.
	 *
	 * @param  property  attribute name
	 * @return array of Column Descriptors
	 * @exception WTIntrospectionException Thrown if introspection fails.
	 */
	public ColumnDescriptor[] getAttributeColumnDescriptors(String property)
			throws WTIntrospectionException {

		Vector v = new Vector();
		ColumnDescriptor cd[] = getDatabaseInfo().getBaseTableInfo().getColumnDescriptors();
		for (int i = 0; i < cd.length; i++) {
			if (property.equals(cd[i].getPropertyDescriptor().getName())) {
				v.add(cd[i]);
			}
		}
		ColumnDescriptor columns[] = new ColumnDescriptor[v.size()];
		v.copyInto(columns);
		return columns;
	}


	static Class loadClass(String name) throws WTIntrospectionException {
		Object[] args = { name };
		LOG.enter(SIMPLE_CLASSNAME, "loadClass(String)", args);
		try {
			Class c = Class.forName(name);
			LOG.exit(SIMPLE_CLASSNAME, "loadClass(String)", c);
			return c;
		} catch (ClassNotFoundException e) {
			LOG.exception(e);
			throw new WTIntrospectionException(e);
		} catch (java.lang.LinkageError e) {
			LOG.exception(e);
			throw new WTIntrospectionException(e.toString() + " for " + name);
		}
	}


	private PropertyDescriptor
	mergeReadPropertyDescriptor(PropertyDescriptor x, ClassInfo i)
			throws WTIntrospectionException {
		if (logger.isDebugEnabled()) {
			logger.debug("Merging " + i.getClassname() + "'s Read " +
					x.getName() + " into " + getClassname());
		}
		try {
			PropertyDescriptor addre = i.getReadPropertyDescriptor(x.getName());
			try {
				if (addre != null) {
					x = WTIntrospector.newPropertyDescriptor(x, addre, getClassname());
				}
			} catch (java.beans.IntrospectionException ie) {
				throw new WTIntrospectionException(ie);
			}
		} catch (WTIntrospectionException e) {
			// Not an issue.
		}
		return x;
	}

	private PropertyDescriptor mergePropertyDescriptor(PropertyDescriptor x, ClassInfo i)
			throws WTIntrospectionException {
		if (logger.isDebugEnabled()) {
			logger.debug("Merging " + i.getClassname() + "'s " + x.getName() + " into " + getClassname());
		}
		try {
			PropertyDescriptor addre = i.getPropertyDescriptor(x.getName());
			try {
				if (addre != null) {
					x = WTIntrospector.newPropertyDescriptor(x, addre, getClassname());
				}
			} catch (java.beans.IntrospectionException ie) {
				throw new WTIntrospectionException(ie);
			}
		} catch (WTIntrospectionException e) {
			// Not an issue.
		}
		return x;
	}

	private void mergePropertyDescriptors(HashMap pdHash, ClassInfo i)
			throws WTIntrospectionException {
		PropertyDescriptor[] addx = i.getPropertyDescriptors();
		if (logger.isDebugEnabled()) {
			logger.debug(
					"Merging " + i.getClassname() + "'s " + addx.length + " propertyDescriptors into " +
							getClassname());
		}
		for (int j = 0; j < addx.length; j++) {
			PropertyDescriptor x = (PropertyDescriptor) pdHash.get(addx[j].getName());
			try {

				if (x == null) {
					pdHash.put(addx[j].getName(), WTIntrospector.newPropertyDescriptor(addx[j], getClassname()));
				} else {
					pdHash.put(addx[j].getName(), WTIntrospector.newPropertyDescriptor(x, addx[j], getClassname()));
				}

			} catch (java.beans.IntrospectionException ie) {
				logger.error("  Class:  " + getClassname());
				throw new WTIntrospectionException(ie);
			}

		}
	}


	// Add the roles of this class's own associations
	private void readMyRoles(ArrayList r) throws WTIntrospectionException {

		int totalMyRoles = 0;
		Iterator it;
		if (logger.isDebugEnabled()) {
			logger.debug("accumulate association roles for " + classname);
		}
		try {
			MappedRegistry associationRegistry = MappedRegistry.get("associationRegistry.properties", absoluteDir);
			it = associationRegistry.values(classname);
			totalMyRoles = associationRegistry.count(classname);
		} catch (WTException e) {
			throw new WTIntrospectionException(e);
		}
		int j = 0;
		if (logger.isDebugEnabled()) {
			logger.debug("MyRoles: " + totalMyRoles);
		}
		while (it.hasNext()) {
			String assn = (String) it.next();
			LinkInfo linkInfo = WTIntrospector.getLinkInfo(assn, absoluteDir);
			if (logger.isDebugEnabled()) {
				logger.debug("Evaluating " + linkInfo);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(
						"  " + linkInfo.getClassname() + " A: " + linkInfo.getRoleA().getValidClassInfo() + " B: " +
								linkInfo.getRoleB().getValidClassInfo());
			}
			// A self-association matches both branches, so both of its roles are added.
			if (equals(linkInfo.getRoleA().getValidClassInfo())) {
				addRole(r, linkInfo.getRoleB());
			}
			if (equals(linkInfo.getRoleB().getValidClassInfo())) {
				addRole(r, linkInfo.getRoleA());
			}
		}
	}

	/**
	 * The display-name key strips the last two name segments. For "a.b.C.prop" the bundle is
	 * "a.b.b" and the key is "C.prop". With fewer than two dots, null is returned.
	 */
	static String resourceLookup(String propertyKey[], String fullyQualifiedPropertyName, Locale locale) {
		// First, see if there is localized text file

		int idx = fullyQualifiedPropertyName.lastIndexOf('.', fullyQualifiedPropertyName.lastIndexOf('.') - 1);

		String ret = null;
		if (idx > 0) {
			String typeOnly = fullyQualifiedPropertyName.substring(0, idx);
			String packageOnly = typeOnly + '.' + WTStringUtilities.tail(typeOnly, '.');
			ret = resourceLookup(packageOnly, propertyKey, fullyQualifiedPropertyName.substring(idx + 1), locale);
		}

		return ret;
	}

	/**
	 * For "a.b.C" the bundle is "a.b.b" and the key is "C".
	 */
	private String resourceLookup(String propertyKey[], Locale locale) {

		// First, see if there is localized text file
		String packageOnly = WTStringUtilities.trimTail(classname, '.');

		packageOnly = packageOnly + '.' + WTStringUtilities.tail(packageOnly, '.');
		return resourceLookup(packageOnly, propertyKey, WTStringUtilities.tail(classname, '.'), locale);
	}


	private static String resourceLookup(String resource, String propertyKey[], String classname, Locale locale) {
		Object[] arguments = { resource, propertyKey, classname, locale };
		LOG.enter(SIMPLE_CLASSNAME, "resourceLookup(String,String[],String,Locale)", arguments);
		String ret = null;
		if (locale == null) {
			locale = wt.util.WTContext.getContext().getLocale();
		}
		ResourceBundle resources = null;
		// No bundles are looked up for JDK classes.
		if (resource.startsWith("java.") == false) {
			try {
				resources = ResourceBundleFactory.getBundle("MetadataResource", resource + "ModelRB", locale);
			} catch (Exception e) {
				// It's OK if this fails.
				LOG.exception(e);
			}
		}
		if (resources != null) {

			try {
				LocalizedValues lvs = (LocalizedValues) resources.getObject(classname + ".display");
				ret = lvs.getProperty(propertyKey[0]);
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Failed to find " + classname + " in " + resource + "ModelRB");
				}
				// A missing key is retried once with a "the" prefix removed. For example,
				// "C.theName" becomes "C.name".
				int idx = classname.indexOf(".the");
				if (idx > 0) {
					classname =
							classname.substring(0, idx + 1) + Character.toLowerCase(
									classname.substring(idx + 4, idx + 5).charAt(0)) +
									classname.substring(idx + 5);
					ret = resourceLookup(resource, propertyKey, classname, locale);
				}
			}
		}

		LOG.exit(SIMPLE_CLASSNAME, "resourceLookup(String,String[],String,Locale)", ret);
		return ret;
	}

	/**
	 * Passes the same directory through to the database info. dbInfo must already be set when this
	 * is called.
	 */
	void setAbsoluteDir(String moflet) {
		absoluteDir = moflet;
		dbInfo.setAbsoluteDir(moflet);
	}


	/**
	 * The icon is inherited from the parent class first, then the first interface that yields a
	 * non-empty name. setIconName writes the field as it goes. If no icon is found it is cached as
	 * "" so the search is not repeated. If the search throws, the field is reset to null.
	 */
	private void setIconDefault(int iconFlag)
			throws WTIntrospectionException {

		boolean currentStatus = false;
		String currentIcon = "";

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Finding Default Icon for " + getClassname());
			}

			if (haveParentClass()) {
				currentIcon = setIconName(WTIntrospector.getClassInfo(parentClassname, absoluteDir), iconFlag);
			}

			// If no default was found, poll the interfaces.
			if ((currentIcon == null) || (currentIcon.length() == 0)) {
				for (int i = 0; i < interfaces.length; i++) {
					currentIcon = setIconName(
							WTIntrospector.getClassInfo(interfaces[i], absoluteDir),
							iconFlag);

					if ((currentIcon != null) && (currentIcon.length() > 0)) {
						break;
					}
				}
			}
			currentStatus = true;
		} finally {
			if (currentStatus == false) {
				if (iconFlag == STANDARD_ICON) {
					standardIcon = null;
				} else {
					openIcon = null;
				}
			} else if (currentIcon.length() == 0) {
				if (iconFlag == STANDARD_ICON) {
					standardIcon = "";
				} else {
					openIcon = "";
				}
			}
		}
	}


	private String setIconName(ClassInfo ci, int iconType) throws WTIntrospectionException {
		if (iconType == STANDARD_ICON) {
			standardIcon = ci.getStandardIcon();
			return standardIcon;
		} else {
			openIcon = ci.getOpenIcon();
			return openIcon;
		}

	}


	private static void setPropertyLocalizables(PropertyDescriptor x) {
		assert x != null;
		x.setDisplayName(getPropertyDisplayName(x, WTContext.getContext().getLocale()));
		x.setShortDescription(getPropertyShortDescription(x, WTContext.getContext().getLocale()));
	}

	public LocalizableMessage toDisplayNameMessage() {
		return new ClassDisplayName(classname);
	}


	@Override
	public String toString() {
		return WTStringUtilities.tail(getClass().getName(), '.') + " " + getClassname();
	}

	/**
	 * Get a value from the extended properties
	 * @param key Extended property name.
	 */
	public Object getValue(String key) {
		if (extendedValues == null) {
			return null;
		}
		return extendedValues.get(key);
	}

	/**
	 * Whether this class is to be listened for remove events.
	 */
	public boolean isRemoveEventParticipant() {
		return removeEventParticipant;
	}

	private AttributeDescriptor getAttribute(String name) {
		if (myAttributes != null) {
			for (int i = 0; i < myAttributes.length; i++) {
				if (myAttributes[i].name.equals(name)) {
					return myAttributes[i];
				}
			}
		}
		return null;
	}

	private ColumnDescriptor getColumn(String name) throws WTIntrospectionException {
		ColumnDescriptor[] columns = dbInfo.getBaseTableInfo().myColumns;

		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].name.equals(name)) {
					return columns[i];
				}
			}
		}

		// The message is built from the resource key "2", with a null name shown as "null".
		throw new WTIntrospectionException(RESOURCE, introspectionResource.COLUMN_NOT_FOUND, new Object[] {name == null ? "null" : name,
				getClassname() + " --> " + dbInfo.getBaseTableInfo().getTablename() });
	}

	/**
	 * @param name may be null
	 */
	private AttributeDescriptor newAttribute(String name) {
		return new AttributeDescriptor(
				name, "", false, null, true,
				null, null, false, true,
				ChangeableKind.NONE.toString(), null, null, null, null, null,
				true, true, VARCHAR);
	}

	/**
	 * Customize the length of a column and its attribute.
	 * @param name is the name of an existing column or null
	 * @param length
	 */
	public void customizeColumnLength(String name, int length)
			throws WTIntrospectionException {
		ColumnDescriptor cd = getColumn(name);

		// A column must already exist, otherwise getColumn throws. A missing attribute is created
		// with defaults and appended. The limit is stored on both the attribute and the column.
		AttributeDescriptor ad = getAttribute(name);
		if (ad == null) {
			ad = newAttribute(name);
			myAttributes = Arrays.copyOf(myAttributes, myAttributes.length + 1);
			myAttributes[myAttributes.length - 1] = ad;
		}
		ad.upperLimit = Integer.valueOf(length);

		// Just for good measure, keep the same length on ColumnDescriptor
		cd.length = length;
	}

	/**
	 * Clients shouldn't call this method.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The stream opens with the writer's externalization version. Only a stream whose version
		// equals externalizationVersionUID carries the data type field, so older streams still
		// read, with dataType left null.
		long version = in.readLong();

		int len = in.readInt();
		interfaces = new String[len];
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				// Names are interned, which lets many ClassInfo objects share one copy of common
				// interface names.
				interfaces[i] = ((String) in.readObject()).intern();
			}
		}

		parentClassname = (String) in.readObject();
		concreteClassname = (String) in.readObject();
		classname = (String) in.readObject();
		dbInfo = (DatabaseInfo) in.readObject();
		persistable = in.readBoolean();
		openIcon = (String) in.readObject();
		standardIcon = (String) in.readObject();
		myAttributes = (AttributeDescriptor[]) in.readObject();
		localizable = in.readBoolean();
		removeEventParticipant = in.readBoolean();

		String dataStr = (String) in.readObject();
		if (dataStr != null) {
			datastoreElementType = DatastoreElementType.toEnum(dataStr);
		}

		// Only the current externalization version carries the data type
		if (version == externalizationVersionUID) {
			dataStr = (String) in.readObject();
			if (dataStr != null) {
				dataType = DataType.valueOf(dataStr);
			}
		}

		extendedValues = (HashMap) in.readObject();

		// These strings may be null in the stream, so each is interned only when present.
		// classname and concreteClassname are not interned.
		if (parentClassname != null) {
			parentClassname = parentClassname.intern();
		}
		if (openIcon != null) {
			openIcon = openIcon.intern();
		}
		if (standardIcon != null) {
			standardIcon = standardIcon.intern();
		}
	}

	/**
	 * Clients shouldn't call this method.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// The version is written first because readExternal branches on it before reading the data
		// type. Field order here must match readExternal exactly.
		out.writeLong(externalizationVersionUID);

		// A null interfaces array is written as length 0 and read back as an empty array. The
		// round trip therefore never restores null.
		if (interfaces == null) {
			out.writeInt(0);
		} else {
			out.writeInt(interfaces.length);
			for (int i = 0; i < interfaces.length; i++) {
				out.writeObject(interfaces[i]);
			}
		}

		out.writeObject(parentClassname);
		out.writeObject(concreteClassname);
		out.writeObject(classname);
		out.writeObject(dbInfo);
		out.writeBoolean(persistable);
		out.writeObject(openIcon);
		out.writeObject(standardIcon);
		out.writeObject(myAttributes);
		out.writeBoolean(localizable);
		out.writeBoolean(removeEventParticipant);
		out.writeObject((datastoreElementType == null) ? null : datastoreElementType.toString());
		out.writeObject((dataType == null) ? null : dataType.toString());
		out.writeObject((extendedValues == null) ? null : extendedValues);
	}


	static {
		// Both flags default to true. Failure to read the properties aborts class initialization.
		// A missing Evolvable only logs a warning, and only in runtime mode, leaving EVOLVABLE
		// null.
		boolean temp = true;
		boolean pdri = true;
		Class evitar = null;
		try {
			WTProperties pp = WTProperties.getLocalProperties();
			temp = pp.getProperty("wt.introspection.runtimeMode", temp);
			pdri = pp.getProperty(
					"wt.introspection.recurseInterfacePropertyDescriptors", pdri);
		} catch (Throwable e) {
			System.err.println("Error initializing " + ClassInfo.class.getName());
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError(e);
		}
		try {
			evitar = Class.forName("wt.util.Evolvable");
		} catch (Exception e) {
			if (temp) {
				logger.warn("wt.util.Evolvable.class cannot be loaded by ClassInfo.");
			}
		}
		EVOLVABLE = evitar;

		RUNTIME_MODE = temp;
		PD_RECURSE_INTERFACE = pdri;
		if (logger.isInfoEnabled()) {
			logger.info("Introspection Runtime Mode = " + RUNTIME_MODE);
		}
	}
}
