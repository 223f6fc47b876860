/*
 * Offers retry as the sole default for BAC imports, adding skip to the options only when the
 * import is tracked; outside BAC both getters return the values left by the constructor or earlier
 * calls.
 */
package wt.ixb.conflictFramework.conflictResolution.resolver;

import java.util.HashSet;

import wt.conflict.ResolutionType;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolution;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.util.WTException;

public class RetryImportResolver extends
    BACConflictResolver
{
  public RetryImportResolver()
  {
    super();
  }

  @Override
  public ResolutionType getDefaultResolution(Importer importer)
      throws WTException
  {
    IXApplicationContext ixApplicationContext = importer.getContextData()
        .getIXApplicationContext();

    if (IXApplicationContext.BAC.equals(ixApplicationContext))
    {
      // Unlike the parent, the sub-context plays no part, so selective mode also defaults to
      // retry.
      DEFAULT_RESOLUTION = IXBConflictResolution.RETRY_IMPORT;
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
      // Clearing first removes overwrite or skip entries left by an earlier call.
      AVAILABLE_RESOLUTION.clear();
      AVAILABLE_RESOLUTION.add(IXBConflictResolution.RETRY_IMPORT);

      if (BACIXBHelper.isTracked(importer))
      {
        AVAILABLE_RESOLUTION.add(IXBConflictResolution.SKIP_OBJECT_IMPORT);
      }
    }

    return getAllResolutions();
  }
}
