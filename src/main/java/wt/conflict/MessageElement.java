package wt.conflict;

import java.io.Serializable;
import java.util.Collection;

import wt.fc.collections.WTValuedMap;
import wt.util.LocalizableMessage;
import wt.util.WTPropertyVetoException;

public interface MessageElement extends Serializable
{
	Object getCode();

	LocalizableMessage getMessage();

	Collection getObjectCollection();

	void setObjectPropertiesCollection(Collection objectPropertiesCollection) throws WTPropertyVetoException;

	void setObjectsToBusinessObjectsMap(WTValuedMap objectsToBusinessObjectsMap) throws WTPropertyVetoException;
}
