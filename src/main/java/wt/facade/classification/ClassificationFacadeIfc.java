/*
 * Declares the classification operations that ClassificationFacade forwards to a service-provided
 * implementation or, when no service is found, to its NotInstalledImpl. In that fallback, lookups
 * return empty collections, null or false, and the validating, enabling and disabling calls do
 * nothing.
 */
package wt.facade.classification;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.ConstraintIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import wt.util.WTException;

/**
 * This facade interface is responsible for providing classification facade related API's to 
 * different points like Filters,UI,WC etc. if Windchill Classification is installed.
 *
 */
public interface ClassificationFacadeIfc {
	
	/**
	 * The two overloads give the constraint attributes either for a type identifier or for a class
	 * name.
	 */
	Set<AttributeTypeIdentifier> getClassificationConstraintAttributes(
			TypeIdentifier typeId)
		throws wt.util.WTException;

	Set<AttributeTypeIdentifier> getClassificationConstraintAttributes(
			String className)
		throws wt.util.WTException;

	String getLocalizedDisplayNameForClassificationNode(
			String classificationBinding, String nodeCode, Locale locale) throws WTException;

	String getLocalizedHierarchyForClassificationNode(String classificationBinding, String nodeCode, Locale locale) throws WTException;
	
	TypeInstance addClassificationImmutableAttributesInTI(TypeInstance typeInstance, String classiticationBinding) throws WTException;

	/**
	 * Returns nothing; validation problems are added to errorsList, which the caller supplies and
	 * reads afterwards.
	 */
	void validateValues(TypeInstance inputTypeInstance, String contextIdentity, Locale uiLocale, ArrayList<String> errorsList) throws WTException;

	/**
	 * This method and enableImmutableConstraint are the only two here that declare no WTException.
	 */
	boolean getPersistImmutableClassificationAttributes();

	/**
	 * Takes the same arguments as enableImmutableConstraint, but only this one may throw
	 * WTException.
	 */
	void disableImmutableConstraint(TypeInstance inputTypeInstance, List<ConstraintIdentifier> constraintIdentifiers) throws WTException;

	void enableImmutableConstraint(TypeInstance inputTypeInstance, List<ConstraintIdentifier> constraintIdentifiers);

	List<AttributeTypeIdentifier> getRequiredClassificationBindingAttributesWithoutValue(TypeInstance inputTypeInstance) throws WTException;

	boolean isClassificationConstrained(AttributeTypeIdentifier attributeIdentifier) throws WTException;

	/**
	 * Looks attributes up by an internal name string rather than by a type identifier.
	 */
	Set<AttributeTypeIdentifier> getClassificationAttributes(String iBAEntityName) throws WTException;
	
}
