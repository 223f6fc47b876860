package wt.iba.value.service;

import java.rmi.RemoteException;

import wt.iba.value.IBAHolder;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface IBAValueService {

   IBAHolder[] refreshAttributeContainer(IBAHolder[] holders) throws RemoteException, WTException, WTPropertyVetoException;
}
