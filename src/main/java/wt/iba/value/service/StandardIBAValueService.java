package wt.iba.value.service;

import java.io.Serializable;
import java.util.Locale;

import wt.access.NotAuthorizedException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.iba.value.IBAContainerException;
import wt.iba.value.IBAHolder;
import wt.units.service.MeasurementSystemDefaultView;
import wt.util.WTException;

public class StandardIBAValueService implements Serializable {

	static final long serialVersionUID = 1;

	private final IBAValueDBService dbService = new IBAValueDBService();

	public IBAHolder createIBAHolder(IBAHolder owner, Object action) throws IBAContainerException, WTException, NotAuthorizedException {
		if (PersistenceHelper.isPersistent((Persistable) owner)) {
			owner.setAttributeContainer(dbService.updateAttributeContainer(owner, action, null, null));
			return owner;
		}
		return (IBAHolder) PersistenceHelper.manager.store((Persistable) owner);
	}

	public IBAHolder updateIBAHolder(IBAHolder owner, Object action, Locale locale, MeasurementSystemDefaultView msdv)
			throws IBAContainerException, WTException {
		owner.setAttributeContainer(dbService.updateAttributeContainer(owner, action, locale, msdv));
		return owner;
	}

	public void deleteIBAHolder(IBAHolder owner, Object action) throws IBAContainerException, WTException, NotAuthorizedException {
		dbService.deleteAttributeContainer(owner, action);
		PersistenceHelper.manager.delete((Persistable) owner);
	}

	public IBAHolder refreshIBAHolder(IBAHolder owner, Object action, Locale locale, MeasurementSystemDefaultView msdv) throws WTException {
		IBAHolder refreshed = (IBAHolder) PersistenceHelper.manager.refresh((Persistable) owner);
		refreshed.setAttributeContainer(dbService.refreshAttributeContainer(refreshed, action, locale, msdv));
		return refreshed;
	}
}
