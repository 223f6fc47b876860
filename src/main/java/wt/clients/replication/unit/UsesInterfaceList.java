package wt.clients.replication.unit;

import java.util.Vector;

import wt.part.WTPartUsageLink;
import wt.util.WTException;

public class UsesInterfaceList extends Vector {

	protected boolean frameStarted = false;
	protected Vector removedUsage;
	protected Vector addedUsage;
	protected PartItem part;

	public UsesInterfaceList(PartItem p) throws WTException {
		part = p;
		WTPartUsageLink[] links = PartHelper.getUsesInterface(part.getPart());
		for (int i = 0; i < links.length; i++)
			addElement(new UsageInterfaceItem(part, links[i]));
	}

	public boolean saveFrame() throws WTException {
		boolean change = false;
		for (int i = 0; i < removedUsage.size(); i++) {
			((UsageInterfaceItem) removedUsage.elementAt(i)).delete();
			change = true;
		}
		for (int i = 0; i < addedUsage.size(); i++) {
			((UsageInterfaceItem) addedUsage.elementAt(i)).create();
			change = true;
		}
		for (int i = 0; i < size(); i++)
			if (((UsageInterfaceItem) elementAt(i)).update())
				change = true;
		startFrame();
		return change;
	}

	public void startFrame() {
		removedUsage = new Vector();
		addedUsage = new Vector();
		frameStarted = true;
	}

	public UsageInterfaceItem interfaceElementAt(String id) {
		for (int i = 0; i < size(); i++) {
			UsageInterfaceItem item = (UsageInterfaceItem) elementAt(i);
			if (item.getId().equals(id))
				return item;
		}
		return null;
	}

	public void insertElementAt(Object item, int index) {
		if (frameStarted)
			addedUsage.addElement(item);
		super.insertElementAt(item, index);
	}

	public void removeElementAt(String id) {
		UsageInterfaceItem old = interfaceElementAt(id);
		if (old == null)
			return;
		if (frameStarted && !addedUsage.removeElement(old))
			removedUsage.addElement(old);
		removeElement(old);
	}

	public String[] toMultiList() {
		String[] rows = new String[size()];
		for (int i = 0; i < size(); i++) {
			UsageInterfaceItem item = (UsageInterfaceItem) elementAt(i);
			String managedBy = item.getManagedBy();
			rows[i] = item.getId() + ";" + item.getUsedBy().getNumber() + ";" + item.getUsedBy().getName() + ";"
					+ item.getQuantityString() + ";" + (item.getUnits() == null ? "" : item.getUnits().getDisplay()) + ";"
					+ (managedBy == null ? "" : managedBy) + ";";
		}
		return rows;
	}
}
