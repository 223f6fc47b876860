package wt.iba.definition.service;

import java.rmi.RemoteException;

import wt.iba.definition.litedefinition.AbstractAttributeDefinizerNodeView;
import wt.iba.definition.litedefinition.AbstractAttributeDefinizerView;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.AttributeDefNodeView;
import wt.iba.definition.litedefinition.AttributeOrgDefaultView;
import wt.iba.definition.litedefinition.AttributeOrgNodeView;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface IBADefinitionService {

	AttributeDefDefaultView createAttributeDefinition(AttributeDefDefaultView view) throws RemoteException, WTException;

	AttributeDefDefaultView createAttributeDefinition(String domain, AttributeDefDefaultView view) throws RemoteException, WTException;

	AttributeDefDefaultView updateAttributeDefinition(String domain, AttributeDefDefaultView view) throws RemoteException, WTException;

	AttributeOrgDefaultView createAttributeOrganizer(AttributeOrgDefaultView view) throws RemoteException, WTException;

	AttributeOrgDefaultView createAttributeOrganizer(String domain, AttributeOrgDefaultView view) throws RemoteException, WTException;

	AttributeOrgDefaultView updateAttributeOrganizer(AttributeOrgDefaultView view) throws RemoteException, WTException;

	AttributeOrgNodeView updateAttributeOrganizer(AttributeOrgNodeView view) throws RemoteException, WTException;

	AttributeDefDefaultView getAttributeDefDefaultView(AttributeDefNodeView view) throws RemoteException, WTException;

	AttributeDefDefaultView getAttributeDefDefaultViewByPath(String path) throws RemoteException, WTException;

	AttributeDefDefaultView refreshAttributeDefDefaultView(AttributeDefDefaultView view) throws RemoteException, WTException;

	AttributeOrgDefaultView getAttributeOrgDefaultView(AttributeOrgNodeView view) throws RemoteException, WTException;

	AttributeOrgNodeView[] getAttributeOrganizerRoots() throws RemoteException, WTException;

	AttributeOrgNodeView[] getAttributeOrganizerRoots(String domain) throws RemoteException, WTException;

	AbstractAttributeDefinizerNodeView[] getAttributeChildren(AbstractAttributeDefinizerView parent) throws RemoteException, WTException;

	AbstractAttributeDefinizerNodeView[] getAttributeChildren(String domain, AbstractAttributeDefinizerView parent) throws RemoteException, WTException;
}
