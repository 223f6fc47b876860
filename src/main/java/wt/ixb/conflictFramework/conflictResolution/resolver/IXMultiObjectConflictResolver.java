package wt.ixb.conflictFramework.conflictResolution.resolver;

public abstract class IXMultiObjectConflictResolver extends IXGenericConflictResolver
{
  protected IXMultiObjectConflictResolver()
  {
    super();
  }
}
