package wt.clients.beans.explorer;

import java.awt.Image;

import wt.util.WTException;

public interface Explorable {

	public Explorable[] getUses() throws WTException;

	public Explorable[] getContents() throws WTException;

	public Image getStandardIcon();

	public Image getOpenIcon();

	public String getIdentity();

	public String getUniqueIdentity();

	public Object getObject();

	public void setObject(Object object);
}
