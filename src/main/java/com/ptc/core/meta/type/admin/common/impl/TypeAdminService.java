package com.ptc.core.meta.type.admin.common.impl;

import java.rmi.RemoteException;
import java.util.Locale;

import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionNodeView;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface TypeAdminService
{
	TypeDefinitionNodeView[] getTypeNodeRoots(Locale locale) throws RemoteException, WTException;

	TypeDefinitionNodeView[] getTypeNodeChildren(String domain, TypeDefinitionNodeView parent, Locale locale) throws RemoteException, WTException;

	TypeDefinitionNodeView refreshTypeNode(TypeDefinitionNodeView node, Locale locale) throws RemoteException, WTException;

	TypeDefinitionNodeView createTypeNode(String domain, TypeDefinitionNodeView node, Locale locale) throws RemoteException, WTException;

	TypeDefinitionDefaultView getTypeDefDefaultView(TypeDefinitionNodeView node, Locale locale) throws RemoteException, WTException;

	TypeDefinitionDefaultView refreshTypeDefDefaultView(TypeDefinitionDefaultView view, Locale locale) throws RemoteException, WTException;

	TypeDefinitionDefaultView updateTypeDefDefaultView(String domain, TypeDefinitionDefaultView view, Locale locale) throws RemoteException, WTException;

	TypeDefinitionDefaultView updateTypeDefDefaultView(TypeDefinitionDefaultView view, Locale locale) throws RemoteException, WTException;

	TypeDefinitionNodeView updateTypeNode(String domain, TypeDefinitionNodeView node, Locale locale) throws RemoteException, WTException;

	TypeDefinitionNodeView checkoutTypeNode(TypeDefinitionNodeView node, Locale locale) throws RemoteException, WTException;

	TypeDefinitionNodeView checkoutTypeNode(String domain, TypeDefinitionNodeView node, Locale locale) throws RemoteException, WTException;

	TypeDefinitionNodeView checkinTypeNode(TypeDefinitionNodeView node, Locale locale) throws RemoteException, WTException;

	TypeDefinitionNodeView checkinTypeNode(String domain, TypeDefinitionNodeView node, Locale locale) throws RemoteException, WTException;

	boolean isModeledType(TypeDefinitionDefaultView view) throws RemoteException, WTException;
}
