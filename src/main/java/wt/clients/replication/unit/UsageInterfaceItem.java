package wt.clients.replication.unit;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import wt.fc.PersistenceHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.util.WTException;

public class UsageInterfaceItem {

	private static int newUsageCounter = 0;

	private final PartItem part;
	private final WTPartMaster usedBy;
	private WTPartUsageLink link;
	private final String id;
	private double quantity;
	private QuantityUnit unit;
	private boolean modified = false;
	private String managedBy;

	public UsageInterfaceItem(PartItem part, WTPartMaster usedBy) {
		this.part = part;
		this.usedBy = usedBy;
		synchronized (UsageInterfaceItem.class) {
			id = "new" + (++newUsageCounter);
		}
		quantity = 1.0d;
		unit = usedBy.getDefaultUnit();
	}

	public UsageInterfaceItem(PartItem part, WTPartUsageLink link) throws WTException {
		this.part = part;
		this.link = link;
		usedBy = link.getUses();
		id = PersistenceHelper.getObjectIdentifier(link).getStringValue();
		quantity = link.getQuantity().getAmount();
		unit = link.getQuantity().getUnit();
		if (RemoteMethodServer.ServerFlag) {
			managedBy = Server.getManagedBy(link);
			return;
		}
		try {
			managedBy = (String) RemoteMethodServer.getDefault().invoke("getManagedBy", Server.class.getName(), null,
					new Class[] { WTPartUsageLink.class }, new Object[] { link });
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw (t instanceof WTException) ? (WTException) t : new WTException(t);
		} catch (RemoteException e) {
			throw new WTException(e);
		}
	}

	public String getId() {
		return id;
	}

	public WTPartMaster getUsedBy() {
		return usedBy;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
		modified = true;
	}

	public String getQuantityString() {
		return UsageItem.getDecimalFormat().format(quantity);
	}

	public QuantityUnit getUnits() {
		return unit;
	}

	public void setUnit(QuantityUnit unit) {
		this.unit = unit;
		modified = true;
	}

	public String getManagedBy() {
		return managedBy;
	}

	public void create() throws WTException {
		link = WTPartUsageLink.newWTPartUsageLink(part.getPart(), usedBy);
		link.setQuantity(Quantity.newQuantity(quantity, unit));
		link = PartHelper.savePartUsageLink(link);
		modified = false;
	}

	public boolean update() throws WTException {
		if (!modified || link == null || !PersistenceHelper.isPersistent(link))
			return false;
		link.setQuantity(Quantity.newQuantity(quantity, unit));
		link = PartHelper.savePartUsageLink(link);
		modified = false;
		return true;
	}

	public void delete() throws WTException {
		if (link != null && PersistenceHelper.isPersistent(link))
			PartHelper.deletePartUsageLink(link);
		link = null;
	}

	public static class Server implements RemoteAccess {

		public static String getManagedBy(WTPartUsageLink link) throws WTException {
			Ufid ufid = FederatableServerHelper.service.getUfid(link);
			return ufid != null && !FederatableServerHelper.isLocalRepository(ufid) ? ufid.getDomain() : null;
		}
	}
}
