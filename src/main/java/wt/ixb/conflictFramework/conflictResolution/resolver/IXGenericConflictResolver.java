package wt.ixb.conflictFramework.conflictResolution.resolver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import wt.conflict.ResolutionType;
import wt.facade.ixb.IxbElement;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolution;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;

public class IXGenericConflictResolver implements IXConflictResolverIfc
{
  protected ResolutionType DEFAULT_RESOLUTION;

  protected HashSet<ResolutionType> AVAILABLE_RESOLUTION = new HashSet<ResolutionType>();

  protected Map<ResolutionType, IXResolutionOrder> typeToOrderMap = new HashMap<ResolutionType, IXResolutionOrder>();

  public IXGenericConflictResolver()
  {
  }

  public ResolutionType getDefaultResolution()
  {
    return DEFAULT_RESOLUTION;
  }

  public HashSet<ResolutionType> getAllResolutions()
  {
    return AVAILABLE_RESOLUTION;
  }

  @Override
  public ResolutionType getDefaultResolution(Importer importer)
      throws WTException
  {
    return getDefaultResolution();
  }

  @Override
  public HashSet<ResolutionType> getAllResolutions(Importer importer)
      throws WTException
  {
    return getAllResolutions();
  }

  @Override
  public Object resolve(IxbElement ixbElement, Importer importer, Object[] arg)
      throws WTException
  {
    return resolve(getDefaultResolution(importer), ixbElement, importer, arg);
  }

  @Override
  public Object resolve(ResolutionType resolution, IxbElement ixbElement,
      Importer importer, Object[] arg)
      throws WTException
  {
    if (IXBConflictResolution.SKIP_OBJECT_IMPORT.equals(resolution))
    {
      IxbHndHelper.setSkippedStatus(ixbElement, importer);
      return Boolean.TRUE;
    }
    else if (IXBConflictResolution.DEFAULT_IXB_RESOLUTION.equals(resolution))
    {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }
}
