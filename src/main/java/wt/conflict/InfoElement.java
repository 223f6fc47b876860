package wt.conflict;

import java.sql.Timestamp;
import java.util.Collection;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.util.LocalizableMessage;
import wt.util.WTPropertyVetoException;

public class InfoElement implements MessageElement
{
	private static final long serialVersionUID = 1L;

	private MesgCategory category;
	private LocalizableMessage message;
	private String msgString;
	private WTCollection objectCollection;
	private Timestamp conflictTime;
	private Collection objectPropertiesCollection;
	private WTValuedMap objectsToBusinessObjectsMap;

	public MesgCategory getCategory()
	{
		return category;
	}

	public void setCategory(MesgCategory category) throws WTPropertyVetoException
	{
		this.category = category;
	}

	public LocalizableMessage getMessage()
	{
		return message;
	}

	public void setMessage(LocalizableMessage message) throws WTPropertyVetoException
	{
		this.message = message;
	}

	public String getMsgString()
	{
		return msgString;
	}

	public void setMsgString(String msgString) throws WTPropertyVetoException
	{
		this.msgString = msgString;
	}

	public WTCollection getObjectCollection()
	{
		return objectCollection;
	}

	public void setObjectCollection(WTCollection objectCollection) throws WTPropertyVetoException
	{
		this.objectCollection = objectCollection;
	}

	public void setConflictTime(Timestamp conflictTime) throws WTPropertyVetoException
	{
		this.conflictTime = conflictTime;
	}

	public Object getCode()
	{
		return category;
	}

	public void setObjectPropertiesCollection(Collection objectPropertiesCollection) throws WTPropertyVetoException
	{
		this.objectPropertiesCollection = objectPropertiesCollection;
	}

	public void setObjectsToBusinessObjectsMap(WTValuedMap objectsToBusinessObjectsMap) throws WTPropertyVetoException
	{
		this.objectsToBusinessObjectsMap = objectsToBusinessObjectsMap;
	}
}
