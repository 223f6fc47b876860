package wt.ixb.conflictFramework.conflictResolution.resolver;

import java.util.HashSet;

import wt.conflict.ResolutionType;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public interface IXConflictResolverIfc
{
  public ResolutionType getDefaultResolution(Importer importer)
      throws WTException;

  public HashSet<ResolutionType> getAllResolutions(Importer importer)
      throws WTException;

  public Object resolve(IxbElement ixbElement, Importer importer, Object[] arg)
      throws WTException;

  public Object resolve(ResolutionType resolution, IxbElement ixbElement,
      Importer importer, Object[] arg)
      throws WTException;
}
