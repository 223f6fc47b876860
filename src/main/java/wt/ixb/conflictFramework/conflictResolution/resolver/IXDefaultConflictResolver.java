package wt.ixb.conflictFramework.conflictResolution.resolver;

import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolution;

public class IXDefaultConflictResolver extends IXGenericConflictResolver
{
  public IXDefaultConflictResolver()
  {
    super();

    DEFAULT_RESOLUTION = IXBConflictResolution.DEFAULT_IXB_RESOLUTION;
    AVAILABLE_RESOLUTION.add(DEFAULT_RESOLUTION);
    AVAILABLE_RESOLUTION.add(IXBConflictResolution.SKIP_OBJECT_IMPORT);
  }
}
