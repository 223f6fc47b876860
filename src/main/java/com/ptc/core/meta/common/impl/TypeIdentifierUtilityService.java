package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.TypeIdentifier;

import java.rmi.RemoteException;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface TypeIdentifierUtilityService {

	public TypeIdentifier getTypeIdentifier(Object obj) throws RemoteException, WTException;
}
