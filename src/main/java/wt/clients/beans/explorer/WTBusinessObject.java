package wt.clients.beans.explorer;

import java.awt.Image;
import java.util.Vector;

import wt.clients.util.IconCache;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.util.WTException;

public class WTBusinessObject implements Explorable {

	private static IconCache iconCache;

	private String label;
	private Object object;

	public WTBusinessObject() {
	}

	public WTBusinessObject(String label, Object object) {
		this.label = label;
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Explorable[] getUses() throws WTException {
		return new Explorable[0];
	}

	public Explorable[] getContents() throws WTException {
		Vector contents = new Vector();
		if (object instanceof Folder) {
			QueryResult result = FolderHelper.service.findFolderContents((Folder) object);
			while (result.hasMoreElements()) {
				WTObject member = (WTObject) result.nextElement();
				contents.addElement(new WTBusinessObject(member.getIdentity(), member));
			}
		}
		Explorable[] array = new Explorable[contents.size()];
		contents.copyInto(array);
		return array;
	}

	public Image getStandardIcon() {
		try {
			return getIconCache().getStandardIcon((WTObject) object);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Image getOpenIcon() {
		try {
			return getIconCache().getOpenIcon((WTObject) object);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getIdentity() {
		return object instanceof WTObject ? ((WTObject) object).getIdentity() : label;
	}

	public String getUniqueIdentity() {
		return ((Persistable) object).getPersistInfo().getObjectIdentifier().getStringValue();
	}

	private static synchronized IconCache getIconCache() throws Exception {
		if (iconCache == null)
			iconCache = new IconCache();
		return iconCache;
	}
}
