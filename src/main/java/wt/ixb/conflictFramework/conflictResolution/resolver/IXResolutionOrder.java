package wt.ixb.conflictFramework.conflictResolution.resolver;

public enum IXResolutionOrder
{
  INLINE_IMPORT_RESOLUTION
}
