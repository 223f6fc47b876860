package wt.conflict;

import java.io.Serializable;

import wt.fc.collections.WTCollection;

public class ConflictResolution implements Serializable
{

	static final long serialVersionUID = 1;

	private final ConflictType conflictCode;
	private final ResolutionType resolverCode;
	private final WTCollection objectCollection;

	public ConflictResolution(ConflictType conflictCode, ResolutionType resolverCode)
	{
		this(conflictCode, resolverCode, null);
	}

	public ConflictResolution(ConflictType conflictCode, ResolutionType resolverCode, WTCollection objectCollection)
	{
		this.conflictCode = conflictCode;
		this.resolverCode = resolverCode;
		this.objectCollection = objectCollection;
	}

	public ConflictType getConflictCode()
	{
		return conflictCode;
	}

	public ResolutionType getResolverCode()
	{
		return resolverCode;
	}

	public WTCollection getObjectCollection()
	{
		return objectCollection;
	}
}
