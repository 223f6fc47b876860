package wt.iba.value.service;

import java.rmi.RemoteException;
import java.util.Locale;

import wt.access.NotAuthorizedException;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.iba.value.IBAContainerException;
import wt.iba.value.IBAHolder;
import wt.iba.value.IBAReferenceable;
import wt.method.RemoteInterface;
import wt.units.service.MeasurementSystemDefaultView;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface IBAValueService {

   IBAHolder[] refreshAttributeContainer(IBAHolder[] holders) throws RemoteException, WTException, WTPropertyVetoException;

   WTCollection refreshAttributeContainer(WTCollection owners) throws WTException, RemoteException;

   IBAHolder refreshAttributeContainer(IBAHolder owner, Object action, Locale locale, MeasurementSystemDefaultView msdv) throws WTException, RemoteException;

   IBAHolder updateIBAHolder(IBAHolder owner, Object action, Locale locale, MeasurementSystemDefaultView msdv) throws WTException, RemoteException;

   void copyAttributes(WTValuedMap objMap, boolean everything) throws WTException, RemoteException;

   IBAHolder createIBAHolder(IBAHolder owner, Object action) throws IBAContainerException, WTException, RemoteException, NotAuthorizedException;

   IBAHolder refreshAttributeContainerWithoutConstraints(IBAHolder owner) throws WTException, RemoteException;

   IBAHolder[] refreshAttributeContainerWithoutConstraints(IBAHolder[] owners) throws WTException, RemoteException;

   WTCollection refreshAttributeContainerWithoutConstraints(WTCollection owners) throws WTException, RemoteException;

   IBAHolder refreshAttributeConstraint(IBAHolder owner, Object action, Locale locale) throws WTException, RemoteException;

   void updateIBAReferenceableReferenceID(IBAReferenceable theObject) throws WTException, RemoteException;
}
