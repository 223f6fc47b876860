package com.ptc.core.foundation.type.server.impl;

import java.rmi.RemoteException;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.fc.Persistable;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.type.TypedUtilityServiceHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class TypeHelper {

	public static TypeIdentifier getTypeIdentifier(String typename) throws WTException {
		TypeIdentifier type = TypedUtilityServiceHelper.service.getTypeIdentifier(typename);
		if (type == null)
			throw new WTException("Unknown type: " + typename);
		return type;
	}

	public static Persistable setType(Persistable object, TypeIdentifier type) throws WTException {
		if (!(object instanceof Typed))
			throw new WTException("Not a typed object: " + object);
		try {
			TypeDefinitionReference reference = TypedUtilityServiceHelper.service.getTypeDefinitionReference(type.getTypename());
			if (reference == null)
				throw new WTException("Unknown type: " + type.getTypename());
			((Typed) object).setTypeDefinitionReference(reference);
		} catch (RemoteException e) {
			throw new WTException(e);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return object;
	}
}
