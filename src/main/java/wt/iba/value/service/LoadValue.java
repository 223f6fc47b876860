package wt.iba.value.service;

import java.rmi.RemoteException;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.iba.value.AttributeContainer;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.load.LoadServerHelper;
import wt.util.WTException;

public class LoadValue {

	private static final String CURRENT_IBA_HOLDER = "LoadValue.CURRENT_IBA_HOLDER";
	private static final String CURRENT_IBA_CONTAINER = "LoadValue.CURRENT_IBA_CONTAINER";

	public static void establishCurrentIBAHolder(IBAHolder holder) throws WTException {
		LoadServerHelper.setCacheValue(CURRENT_IBA_HOLDER, holder);
	}

	public static void beginIBAContainer() throws WTException {
		IBAHolder holder = (IBAHolder) LoadServerHelper.getCacheValue(CURRENT_IBA_HOLDER);
		AttributeContainer container = null;
		if (holder instanceof Persistable && PersistenceHelper.isPersistent((Persistable) holder)) {
			try {
				container = IBAValueHelper.service.refreshAttributeContainer(holder, null, null, null).getAttributeContainer();
			} catch (RemoteException e) {
				throw new WTException(e);
			}
		}
		LoadServerHelper.setCacheValue(CURRENT_IBA_CONTAINER, container != null ? container : holder == null ? null : new DefaultAttributeContainer());
	}

	public static void endIBAContainer() {
		LoadServerHelper.setCacheValue(CURRENT_IBA_CONTAINER, null);
	}

	public static IBAHolder applySoftAttributes(IBAHolder holder) throws WTException {
		AttributeContainer container = (AttributeContainer) LoadServerHelper.getCacheValue(CURRENT_IBA_CONTAINER);
		if (holder == null || !(container instanceof DefaultAttributeContainer) || !((DefaultAttributeContainer) container).isContainerDirty())
			return holder;
		holder.setAttributeContainer(container);
		try {
			return IBAValueHelper.service.updateIBAHolder(holder, null, null, null);
		} catch (RemoteException e) {
			throw new WTException(e);
		}
	}
}
