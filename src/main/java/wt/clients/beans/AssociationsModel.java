package wt.clients.beans;

import wt.util.WTException;

public interface AssociationsModel {

	public Object getAssociations() throws WTException;
}
