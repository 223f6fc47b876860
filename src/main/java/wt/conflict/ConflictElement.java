package wt.conflict;

import java.util.Collection;

import wt.fc.collections.WTValuedMap;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class ConflictElement implements MessageElement
{
	private static final long serialVersionUID = 1L;

	private final ConflictType conflictType;
	private final ResolutionType[] resolutionTypes;
	private final ResolutionType defaultResolution;
	private final Collection conflictingObjects;
	private final WTMessage message;
	private Collection objectPropertiesCollection;
	private WTValuedMap objectsToBusinessObjectsMap;

	public ConflictElement(ConflictType conflictType, ResolutionType[] resolutionTypes, ResolutionType defaultResolution,
			WTMessage message, Object conflictingObject)
	{
		this(conflictType, resolutionTypes, defaultResolution, java.util.Collections.singletonList(conflictingObject), message);
	}

	public ConflictElement(ConflictType conflictType, ResolutionType[] resolutionTypes, ResolutionType defaultResolution,
			Collection conflictingObjects, WTMessage message)
	{
		this.conflictType = conflictType;
		this.resolutionTypes = resolutionTypes;
		this.defaultResolution = defaultResolution;
		this.conflictingObjects = conflictingObjects;
		this.message = message;
	}

	public ConflictType getConflictType()
	{
		return conflictType;
	}

	public ResolutionType[] getResolutionTypes()
	{
		return resolutionTypes;
	}

	public ResolutionType getDefaultResolution()
	{
		return defaultResolution;
	}

	public Collection getConflictingObjects()
	{
		return conflictingObjects;
	}

	public WTMessage getMessage()
	{
		return message;
	}

	public Object getCode()
	{
		return conflictType;
	}

	public Collection getObjectCollection()
	{
		return conflictingObjects;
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
