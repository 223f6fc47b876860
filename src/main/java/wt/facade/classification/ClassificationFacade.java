package wt.facade.classification;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.ConstraintIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;

/**
 * This facade implementation is responsible for providing classification facade related API's to 
 * different points like Filters,UI,WC etc. if Windchill Classification is installed. It will delegate
 * classification related call to respective implementation. 
 *
 */
public final class ClassificationFacade implements ClassificationFacadeIfc {

	/**
	 * Holder idiom: the instance is built on the first getInstance call, and JVM class
	 * initialization makes that thread-safe. If construction fails, later access to the holder
	 * throws NoClassDefFoundError.
	 */
	static final class Singleton {
		static final ClassificationFacade instance;
		static {
			try {
				instance = new ClassificationFacade();
			} catch (Exception e) {
				// Wraps the constructor's declared checked exception so it can be thrown from a
				// static initializer.
				throw new ExceptionInInitializerError(e);
			}
		}
	}

	/**
	 * Always returns the same instance for the life of the class loader.
	 */
	public static ClassificationFacade getInstance() {
		return Singleton.instance;
	}

	/**
	 * Chosen once at construction and never replaced, so every call delegates to the same
	 * implementation.
	 */
	private ClassificationFacadeIfc impl;

	private ClassificationFacade() throws Exception {
		try {
			// Any exception from the service lookup falls back to NotInstalledImpl. Callers then
			// never see a lookup failure and get empty, null or false results instead.
			impl = (ClassificationFacadeIfc) DefaultServiceProvider.getService(ClassificationFacadeIfc.class);
		} catch (Exception e) {
			impl = new NotInstalledImpl();
		}
	}

	/**
	 * This method is responsible for providing all the classification attributes which will be used in either hard or soft constraint type of classification  
	 * only if classification is installed.
	 * @param typeId for which we need all the Attributes that can be used directly or in child types in hard or soft constraints type of classifications
	 * @return  Set of AttributeTypeIdentifier 
	 * 
	 * @throws WTException
	 */
	public Set<AttributeTypeIdentifier> getClassificationConstraintAttributes(
			TypeIdentifier typeId) throws WTException {
		// Without classification this is a new empty set, never null.
		return impl.getClassificationConstraintAttributes(typeId);
	}

	/**
	 * This method is responsible for providing all the classification attributes required for search UI only if classification is installed for the search of specified class based on constraint type.
	 * 
	 * @param className - class name for which search
	 * @return all classification attributes across all hard and soft constraint types for specified class name
	 * @throws WTException
	 */
	public Set<AttributeTypeIdentifier> getClassificationConstraintAttributes(String className) throws WTException {
		// Without classification this is a new empty set, never null.
		return impl.getClassificationConstraintAttributes(className);
	}

	/**
	 * This method is responsible for getting localized display name for a classification node based on node code only if classification is installed
	 * @param classificationBinding for which we need the localized display name
	 * @param locale locale due to which we need the localized version of display name
	 * @return String representing localized display name of given classification node
	 * @throws WTException
	 */
	public String getLocalizedDisplayNameForClassificationNode(
			String classificationBinding, String nodeCode, Locale locale) throws WTException {
		// May return null when classification is not installed, so callers must handle null.
		return impl.getLocalizedDisplayNameForClassificationNode(classificationBinding,
				nodeCode, locale);
	}

	/**
	 * This method is responsible for getting localized hierarchy of classification node based on node code only if classification is installed.
	 * @param classificationBinding for which we need the localized hierarchy
	 * @param locale locale due to which we need the localized version of hierarchy
	 * @return String representing localized hierarchy of given classification node
	 * @throws WTException
	 */
	public String getLocalizedHierarchyForClassificationNode(
			String classificationBinding, String nodeCode, Locale locale) throws WTException {
		// May return null when classification is not installed, so callers must handle null.
		return impl.getLocalizedHierarchyForClassificationNode(classificationBinding,
				nodeCode, locale);
	}

	/**
	 * This method is responsible for returning TypeInstance with classification
	 * attributes that are immutable and present in the user and constrained attributes
	 * 
	 * @param typeInstance TypeInstance to which classification constrained attributes can be added.
	 * @param classiticationBinding String for classification attribute for node.
	 * @throws WTException 
	 */
	public TypeInstance addClassificationImmutableAttributesInTI(TypeInstance typeInstance, String classiticationBinding) throws WTException {
		// Without classification the result is null, not the typeInstance passed in.
		return impl.addClassificationImmutableAttributesInTI(typeInstance, classiticationBinding);
	}

	/**
	 * This method is responsible for validating all the values coming from UI for any attribute and throw localized message at UI.
	 * @param inputTypeInstance TypeInstance class from UI
	 * @param contextIdentity Context Identity of containing objectIdentity where create/update is in progress
	 * @param uiLocale Locale used to return localized messages.
	 * @param errorList Mutable List which will be populated with any validation errors
	 * @throws WTException in case of any other errors from service
	 */
	public void validateValues(TypeInstance inputTypeInstance, String contextIdentity, Locale uiLocale, ArrayList<String> errorList) throws WTException {
		// Without classification errorList is left untouched, so an empty list does not mean the
		// values were checked.
		impl.validateValues(inputTypeInstance, contextIdentity, uiLocale, errorList);
	}

	/**
	 * This will API will validate whether Immutable classification attributes needed to be persisted in EPMDocument object.
	 * @return boolean true in case immutable attributes have to store in EPMDocument otherwise false.
	 */
	public boolean getPersistImmutableClassificationAttributes() {
		// Always false when classification is not installed.
		return impl.getPersistImmutableClassificationAttributes();
	}

	/**
	 * @param inputTypeInstance TypeInstance class from UI
	 * @param constraintIdentifiers List of ConstraintIdentifier
	 * @throws WTException in case of any other error while disabling attribute constraint
	 */
	public void disableImmutableConstraint(TypeInstance inputTypeInstance, List<ConstraintIdentifier> constraintIdentifiers) throws WTException {
		impl.disableImmutableConstraint(inputTypeInstance, constraintIdentifiers);
	}

	/**
	 * @param inputTypeInstance TypeInstance class from UI
	 * @param constraintIdentifiers List of ConstraintIdentifier
	 */
	public void enableImmutableConstraint(TypeInstance inputTypeInstance, List<ConstraintIdentifier> constraintIdentifiers) {
		impl.enableImmutableConstraint(inputTypeInstance, constraintIdentifiers);
	}

	/**
	 * This method is going to determine the unset multi-valued classification attributes for given instance definition
	 * @param inputTypeInstance TypeInstance object which contains all the attributes of given object
	 * @return List of un-set classification attributes
	 * @throws WTException in case of any other errors from service
	 */
	public List<AttributeTypeIdentifier> getRequiredClassificationBindingAttributesWithoutValue(TypeInstance inputTypeInstance) throws WTException {
		// Without classification this is a new empty list.
		return impl.getRequiredClassificationBindingAttributesWithoutValue(inputTypeInstance);
	}

	/**
	 * Determine if an attribute is classification constrained or not
	 * @param attributeIdentifier Attribute Identifier to check for
	 * @return boolean value of true or false depending in the attribute's constrained state.
	 * @throws WTException in case of any other errors from service
	 */
	public boolean isClassificationConstrained(AttributeTypeIdentifier attributeIdentifier) throws WTException {
		return impl.isClassificationConstrained(attributeIdentifier);
	}

	/**
	 * @param iBAEntityName InternalName for which we want to get classification attributes.
	 * @return Set of classification Attributes AttributeTypeIdentifiers in case of classified attributes or empty set when classification attributes are not found.
	 * @throws WTException
	 */
	public Set<AttributeTypeIdentifier> getClassificationAttributes(String iBAEntityName) throws WTException {
		return impl.getClassificationAttributes(iBAEntityName);
	}
	
	/**
	 * Fallback used when no classification service is registered. Queries return fresh empty
	 * collections, null or false, and mutators do nothing. Because each collection is new, callers
	 * may modify it without affecting later calls.
	 */
	final static class NotInstalledImpl implements ClassificationFacadeIfc{

		  /**
		   * Returns a new empty set on each call, so callers may modify it safely.
		   */
		  public Set<AttributeTypeIdentifier> getClassificationConstraintAttributes(TypeIdentifier typeId) throws WTException {
	             return new HashSet<AttributeTypeIdentifier>();
		  }

		  /**
		   * Classification is not installed, so no attributes are found.
		   * 
		   * @param className - class name for which search
		   * @return empty set
		   * @throws WTException
		   */
		  public Set<AttributeTypeIdentifier> getClassificationConstraintAttributes(String className) throws WTException {
	             return new HashSet<AttributeTypeIdentifier>();
		  }

		  /**
		   * Classification is not installed, so no display name is available.
		   * @param classificationBinding for which we need the localized display name
		   * @param locale locale due to which we need the localized version of display name
		   * @return null
		   * @throws WTException
		   */
		  public String getLocalizedDisplayNameForClassificationNode(
				  String classificationBinding, String nodeCode, Locale locale) throws WTException {
	             return null;
		  }

		  /**
		   * Classification is not installed, so no hierarchy is available.
		   * @param classificationBinding for which we need the localized hierarchy
		   * @param locale locale due to which we need the localized version of hierarchy
		   * @return null
		   * @throws WTException
		   */
		  public String getLocalizedHierarchyForClassificationNode(String classificationBinding, String nodeCode, Locale locale) throws WTException {
	            return null;
		  }

		  /**
		   * Classification is not installed, so no TypeInstance is returned.
		   * @param typeInstance TypeInstance to which classification constrained attributes can be added.
		   * @param classificationBinding String for classification attribute for node.
		   * @return null
		   * @throws WTException 
		   */
		  public TypeInstance addClassificationImmutableAttributesInTI(TypeInstance typeInstance, String classificationBinding) throws WTException {
	            return null;
		  }
		  
		  /**
		   * Classification is not installed, so nothing is validated.
		   *
		   * @param inputTypeInstance  TypeInstance class from UI
		   * @param contextIdentity  Context Identity of containing object
		   * @param locale  Locale used to return localized messages.
		   * @param errorsList errorsList which will be populated with any validation errors.
		   * @throws WTException in case of any other errors from service
		   */
		  public void validateValues(TypeInstance inputTypeInstance, String contextIdentity,
				  Locale locale, ArrayList<String>  errorsList) throws WTException {
		  }


		  /**
		   * Classification is not installed, so immutable attributes are never persisted.
		   * 
		   * @return false
		   */
		  public boolean getPersistImmutableClassificationAttributes() {
			  return false;
		  }

		  /**
		   * Classification is not installed, so there is nothing to disable.
		   * @param inputTypeInstance TypeInstance class from UI
		   * @param constraintIdentifiers List of ConstraintIdentifier
		   * @throws WTException in case of any other error while disabling attribute constraint
		   */
		  public void disableImmutableConstraint(TypeInstance inputTypeInstance, List<ConstraintIdentifier> constraintIdentifiers) throws WTException {
			  
		  }

		  /**
		   * Classification is not installed, so there is nothing to enable.
		   * @param typeInstance TypeInstance class from UI
		   * @param constraintIdentifiers List of ConstraintIdentifier
		   */
		  public void enableImmutableConstraint(TypeInstance typeInstance, List<ConstraintIdentifier> constraintIdentifiers) {
			  
		  }

		  /**
		   * Classification is not installed, so no attributes are unset.
		   * @param inputTypeInstance TypeInstance object which contains all the attributes of given object
		   * @return empty list
		   * @throws WTException in case of any other errors from service
		   */
		  public List<AttributeTypeIdentifier> getRequiredClassificationBindingAttributesWithoutValue(TypeInstance inputTypeInstance)
				  throws WTException {
	          return new ArrayList<AttributeTypeIdentifier>();
		  }
		  
		  /**
		   * Classification is not installed, so no attribute is classification constrained.
		   * @param attributeIdentifier Attribute Identifier to check for
		   * @return false
		   * @throws WTException in case of any other errors from service
		   */
		  public boolean isClassificationConstrained(AttributeTypeIdentifier attributeIdentifier) throws WTException {
			  return false;
		  }

		  /**
		   * @param iBAEntityName InternalName for which we want to get classification attributes.
		   * @return empty set, as classification is not installed.
		   * @throws WTException
		   */
		  public Set<AttributeTypeIdentifier> getClassificationAttributes(String iBAEntityName) throws WTException {
			  return new HashSet<AttributeTypeIdentifier>();
		  }
	}
}
