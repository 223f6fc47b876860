package wt.iba.value.service;

import java.rmi.RemoteException;
import java.util.Locale;

import wt.fc.collections.WTValuedMap;
import wt.iba.value.IBAHolder;
import wt.units.service.MeasurementSystemDefaultView;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface IBAValueService {

   IBAHolder[] refreshAttributeContainer(IBAHolder[] holders) throws RemoteException, WTException, WTPropertyVetoException;

   IBAHolder refreshAttributeContainer(IBAHolder owner, Object action, Locale locale, MeasurementSystemDefaultView msdv) throws WTException, RemoteException;

   IBAHolder updateIBAHolder(IBAHolder owner, Object action, Locale locale, MeasurementSystemDefaultView msdv) throws WTException, RemoteException;

   void copyAttributes(WTValuedMap objMap, boolean everything) throws WTException, RemoteException;
}
