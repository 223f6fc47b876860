package wt.iba.value.service;

import java.util.Locale;

import wt.access.NotAuthorizedException;
import wt.fc.collections.WTCollection;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAContainerException;
import wt.iba.value.IBAHolder;
import wt.iba.value.IBAReferenceable;
import wt.units.service.MeasurementSystemDefaultView;
import wt.util.WTException;

public interface IBAValueDBServiceInterface {

	AttributeContainer updateAttributeContainer(IBAHolder theIBAHolder, Object theConstraintParameter, Locale theLocale, MeasurementSystemDefaultView theMeasurementSystem) throws IBAContainerException, WTException;

	void deleteAttributeContainer(IBAHolder theIBAHolder, Object theConstraintParameter) throws IBAContainerException, WTException, NotAuthorizedException;

	AttributeContainer refreshAttributeContainer(IBAHolder theIBAHolder, Object theConstraintParameter, Locale theLocale, MeasurementSystemDefaultView theMeasurementSystem) throws WTException;

	IBAHolder[] refreshAttributeContainer(IBAHolder[] theIBAHolders) throws WTException;

	WTCollection refreshAttributeContainer(WTCollection theIBAHolders) throws WTException;

	AttributeContainer refreshAttributeContainerWithoutConstraints(IBAHolder theIBAHolder) throws WTException;

	IBAHolder[] refreshAttributeContainerWithoutConstraints(IBAHolder[] theIBAHolders) throws WTException;

	WTCollection refreshAttributeContainerWithoutConstraints(WTCollection theIBAHolders) throws WTException;

	AttributeContainer refreshAttributeConstraint(IBAHolder theIBAHolder, Object theConstraintParameter, Locale theLocale) throws WTException;

	void updateIBAReferenceableReferenceID(IBAReferenceable theIBAReferenceable) throws WTException;
}
