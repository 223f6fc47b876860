/*
 * Wraps a WTUnitMaster as the business object of a WTBusinessObject so a tree can show it. The
 * number, name and identity accessors all read through getObject, so they report whatever master
 * was last set.
 */
package wt.clients.replication.unit;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import wt.clients.beans.explorer.WTBusinessObject;
import wt.replication.unit.WTUnitMaster;
import wt.util.WTContext;
import wt.util.WTException;

/**
 * A little class that wraps a WTUnitMaster for use in a GUI tree...
 *
 *
 */
public class UnitMasterItem extends WTBusinessObject {

	public UnitMasterItem() throws WTException {
		try {
			// A fresh master from the factory is wrapped. A failure is printed and then passed on
			// to the caller.
			setUnitMaster(WTUnitMaster.newWTUnitMaster());
		} catch (WTException e) {
			e.printStackTrace();
			throw (e);
		}
	}
	public UnitMasterItem(WTUnitMaster unitMaster) {
		// The master's number is handed to the superclass, and the master is also set as the
		// wrapped object.
		super(unitMaster.getNumber(), unitMaster);
		setUnitMaster(unitMaster);
	}
	public void setUnitMaster(WTUnitMaster newUnitMaster) {
		setUnitSimply(newUnitMaster);
	}
	protected void setUnitSimply(WTUnitMaster newUnitMaster) {
		super.setObject(newUnitMaster);
	}
	public WTUnitMaster getUnitMaster() {
		return (WTUnitMaster)getObject();
	}

	public void create() throws WTException {
		setUnitMaster(WTUnitMaster.newWTUnitMaster());
	}
	public String getNumber() {
		return getUnitMaster().getNumber();
	}
	public String getName() {
		return getUnitMaster().getName();
	}
	public String toString() {
		return getUnitMaster().getIdentity();
	}
	public String getIdentity() {
		return getUnitMaster().getIdentity();
	}
	/**
	 * Shared by all instances and loaded on first use. If the bundle is missing it stays null, so
	 * getResource returns null and tries again on the next call.
	 */
	private static ResourceBundle resource = null;
	private static String RESOURCE = "wt.clients.replication.unit.ReplUnitRB";

	private void initResources() {
		try {
            resource = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
		}
		catch(MissingResourceException mre) {
			mre.printStackTrace();
		}
	}
	protected ResourceBundle getResource() {
		if (resource == null) {
			initResources();
		}
		return resource;
	}
}
