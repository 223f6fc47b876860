/*
 * Supplies conflict resolutions for imports in a BAC application context, choosing the default and
 * the offered set from the context's sub-context. Both getters update the inherited
 * DEFAULT_RESOLUTION and AVAILABLE_RESOLUTION fields and then return through the inherited
 * no-argument getters, so a result depends on the last call that changed those fields. Retry
 * resolves to true without touching the element, and any other resolution goes to the generic
 * parent.
 */
package wt.ixb.conflictFramework.conflictResolution.resolver;

import java.util.HashSet;

import wt.conflict.ResolutionType;
import wt.facade.ixb.IxbElement;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolution;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.util.WTException;

/**
 * This class defines resolver for the import use-case in all BAC scenarios.
 */
public class BACConflictResolver extends
    IXGenericConflictResolver
{

  public BACConflictResolver()
  {
    super();

    /* Default resolution is retried inline */
    DEFAULT_RESOLUTION = IXBConflictResolution.RETRY_IMPORT;
    AVAILABLE_RESOLUTION.add(DEFAULT_RESOLUTION);
    typeToOrderMap.put(IXBConflictResolution.RETRY_IMPORT,
        IXResolutionOrder.INLINE_IMPORT_RESOLUTION);
  }

  @Override
  public ResolutionType getDefaultResolution(Importer importer)
      throws WTException
  {
    IXApplicationContext ixApplicationContext = importer.getContextData()
        .getIXApplicationContext();

    if (IXApplicationContext.BAC.equals(ixApplicationContext))
    {
      // Only the synchronized and selective sub-contexts change the default; any other
      // sub-context, or a non-BAC context, leaves the value from the constructor or an earlier
      // call.
      if (IXApplicationContext.SYNCHRONIZED.equals(ixApplicationContext
          .getSubContext()))
      {
        DEFAULT_RESOLUTION = IXBConflictResolution.RETRY_IMPORT;
      }
      else if (IXApplicationContext.SELECTIVEMODE.equals(ixApplicationContext
          .getSubContext()))
      {
        DEFAULT_RESOLUTION = IXBConflictResolution.OVERWRITE;
      }
    }

    return getDefaultResolution();
  }

  @Override
  public HashSet<ResolutionType> getAllResolutions(Importer importer)
      throws WTException
  {
    IXApplicationContext ixApplicationContext = importer.getContextData()
        .getIXApplicationContext();

    if (IXApplicationContext.BAC.equals(ixApplicationContext))
    {
      // In a BAC context with neither sub-context the set stays empty after this clear; selective
      // mode alone adds skip.
      AVAILABLE_RESOLUTION.clear();

      if (IXApplicationContext.SYNCHRONIZED.equals(ixApplicationContext
          .getSubContext()))
      {
        AVAILABLE_RESOLUTION.add(IXBConflictResolution.RETRY_IMPORT);
        AVAILABLE_RESOLUTION.add(IXBConflictResolution.OVERWRITE);
      }
      else if (IXApplicationContext.SELECTIVEMODE.equals(ixApplicationContext
          .getSubContext()))
      {
        AVAILABLE_RESOLUTION.add(IXBConflictResolution.RETRY_IMPORT);
        AVAILABLE_RESOLUTION.add(IXBConflictResolution.OVERWRITE);
        AVAILABLE_RESOLUTION.add(IXBConflictResolution.SKIP_OBJECT_IMPORT);
      }

    }

    return getAllResolutions();
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * wt.ixb.conflictFramework.conflictResolution.resolver.IXConflictResolver
   * #resolve
   * (wt.conflict.ResolutionType, wt.facade.ixb.IxbElement, wt.ixb.publicforapps.Importer,
   * java.lang.Object[])
   */
  @Override
  public Object resolve(ResolutionType resolution, IxbElement ixbElement,
      Importer importer, Object[] arg)
      throws WTException
  {
    // Retry needs no change to the element here, so it only reports success.
    if (IXBConflictResolution.RETRY_IMPORT.equals(resolution))
    {
        return Boolean.TRUE;
    }
    else
    {
      return super.resolve(resolution, ixbElement, importer, arg);
    }
  }

}
