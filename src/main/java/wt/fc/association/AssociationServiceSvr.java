package wt.fc.association;

import wt.fc.collections.WTList;
import wt.introspection.RoleDescriptor;
import wt.util.WTException;

public interface AssociationServiceSvr
{
	public void copyLinks(WTList objToCopy, RoleDescriptor[] descriptors, WTList clones) throws WTException;
}
