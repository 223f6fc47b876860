/*
 * Serves IBA holder and attribute container requests by forwarding them to two shared static
 * services. Create, update, delete and refresh of a holder go to a StandardIBAValueService, while
 * container refreshes, constraint refreshes, reference ID updates and attribute copying go to a
 * MultiObjIBAValueDBService. The single-owner refresh methods store the returned container on the
 * given owner and return that same owner; the array and collection forms return whatever the
 * database service returns. Instances should come from newMultiObjIBAValueService, which runs
 * initialize before handing the manager out.
 */
package wt.iba.value.service;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Locale;

import wt.access.NotAuthorizedException;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAContainerException;
import wt.iba.value.IBAHolder;
import wt.iba.value.IBAReferenceable;
import wt.services.StandardManager;
import wt.units.service.MeasurementSystemDefaultView;
import wt.util.WTException;

public class MultiObjIBAValueService extends StandardManager
        implements IBAValueService, Serializable {
	private static final String RESOURCE = "wt.iba.value.service.serviceResource";

	private static final String CLASSNAME = MultiObjIBAValueService.class
			.getName();

	/**
	 * Both delegates are static, so every instance of this manager forwards to the same two
	 * service objects.
	 */
	public static final StandardIBAValueService theStandardIBAValueService = new StandardIBAValueService();

	public static final MultiObjIBAValueDBService theIBAValueDBService = new MultiObjIBAValueDBService();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * initialize runs before the instance is returned, so callers get a manager already set up by
	 * StandardManager.
	 */
	public static MultiObjIBAValueService newMultiObjIBAValueService()
			throws WTException {
		MultiObjIBAValueService instance = new MultiObjIBAValueService();

		instance.initialize();
		return instance;
	}

	public IBAHolder createIBAHolder(IBAHolder owner, Object action)
			throws IBAContainerException, WTException, RemoteException,
			NotAuthorizedException {
		return theStandardIBAValueService.createIBAHolder(owner, action);
	}

	public IBAHolder updateIBAHolder(IBAHolder owner, Object action, Locale locale,
			MeasurementSystemDefaultView msdv)
			throws IBAContainerException, WTException, RemoteException {
		return theStandardIBAValueService.updateIBAHolder(owner, action, locale,
				msdv);
	}

	public void deleteIBAHolder(IBAHolder owner, Object action)
			throws IBAContainerException, WTException, RemoteException,
			NotAuthorizedException {
		theStandardIBAValueService.deleteIBAHolder(owner, action);
	}

	public IBAHolder refreshIBAHolder(IBAHolder owner, Object action, Locale locale,
			MeasurementSystemDefaultView msdv)
			throws WTException, RemoteException {
		return theStandardIBAValueService.refreshIBAHolder(owner, action, locale,
				msdv);
	}

	/**
	 * The owner passed in is mutated: its container is replaced with the refreshed one, and the
	 * same owner object is returned.
	 */
	public IBAHolder refreshAttributeContainer(IBAHolder owner, Object action,
			Locale locale, MeasurementSystemDefaultView msdv) throws WTException,
			RemoteException {
		AttributeContainer attrContainer = theIBAValueDBService
				.refreshAttributeContainer(owner, action, locale, msdv);
		owner.setAttributeContainer(attrContainer);
		return owner;
	}

	/**
	 * Batch forms do not set containers here; any update to the owners is left to the database
	 * service.
	 */
	public IBAHolder[] refreshAttributeContainer(IBAHolder[] owners)
			throws WTException, RemoteException {
		return theIBAValueDBService.refreshAttributeContainer(owners);
	}

	public WTCollection refreshAttributeContainer(WTCollection owners)
			throws WTException, RemoteException {
		return theIBAValueDBService.refreshAttributeContainer(owners);
	}

	public IBAHolder refreshAttributeContainerWithoutConstraints(IBAHolder owner)
			throws WTException, RemoteException {
		AttributeContainer attrContainer = theIBAValueDBService
				.refreshAttributeContainerWithoutConstraints(owner);
		owner.setAttributeContainer(attrContainer);
		return owner;
	}

	public IBAHolder[] refreshAttributeContainerWithoutConstraints(IBAHolder[] owners)
			throws WTException, RemoteException {
		return theIBAValueDBService.refreshAttributeContainerWithoutConstraints(owners);
	}

	public WTCollection refreshAttributeContainerWithoutConstraints(WTCollection owners)
			throws WTException, RemoteException {
		return theIBAValueDBService.refreshAttributeContainerWithoutConstraints(owners);
	}

	/**
	 * Like the other single-owner refreshes, the container fetched with constraints for the given
	 * action and locale replaces the owner's current one.
	 */
	public IBAHolder refreshAttributeConstraint(IBAHolder owner, Object action,
			Locale locale) throws WTException, RemoteException {
		AttributeContainer attrContainer = theIBAValueDBService
				.refreshAttributeConstraint(owner, action, locale);
		owner.setAttributeContainer(attrContainer);
		return owner;
	}

	public void updateIBAReferenceableReferenceID(IBAReferenceable theObject)
			throws WTException, RemoteException {
		theIBAValueDBService.updateIBAReferenceableReferenceID(theObject);
	}

	/**
	 * Converts a keyed map into a valued map keyed by each entry's reference and valued by its
	 * Persistable target, then forwards it; a value that is not Persistable fails the cast with
	 * ClassCastException.
	 */
	public void copyAttributes(WTKeyedMap objMap, boolean everything)
			throws WTException, RemoteException {
		WTValuedMap valuedObjMap = new WTValuedHashMap();

		for (Iterator iter = objMap.entrySet().iterator(); iter.hasNext();) {
			WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
			valuedObjMap.put(entry.getKeyAsReference(),
					(Persistable) entry.getValue());
		}

		// valuedObjMap is declared as WTValuedMap, so this resolves to the WTValuedMap overload
		// rather than recursing into this method.
		copyAttributes(valuedObjMap, everything);
	}

	public void copyAttributes(WTValuedMap objMap, boolean everything)
			throws WTException, RemoteException {
		theIBAValueDBService.copyAttributes(objMap, everything);
	}
}
