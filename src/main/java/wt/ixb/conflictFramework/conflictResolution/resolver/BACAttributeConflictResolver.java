/*
 * Narrows the BAC resolver's options for attribute conflicts: in a BAC import it offers retry and
 * overwrite whatever the sub-context, while the default resolution still comes from the inherited
 * sub-context rule.
 */
package wt.ixb.conflictFramework.conflictResolution.resolver;

import java.util.HashSet;

import wt.conflict.ResolutionType;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolution;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.util.WTException;

public class BACAttributeConflictResolver extends
    BACConflictResolver
{

  /*
   * (non-Javadoc)
   *
   * @see
   * wt.ixb.conflictFramework.conflictResolution.resolver.IXConflictResolver
   * #getAllResolutions()
   */
  @Override
  public HashSet<ResolutionType> getAllResolutions(Importer importer)
      throws WTException
  {
    IXApplicationContext ixApplicationContext = importer.getContextData()
        .getIXApplicationContext();

    if (IXApplicationContext.BAC.equals(ixApplicationContext))
    {
      // Clearing first drops choices left by earlier calls; outside BAC the set is returned as the
      // constructor or a previous call left it.
      AVAILABLE_RESOLUTION.clear();
      AVAILABLE_RESOLUTION.add(IXBConflictResolution.RETRY_IMPORT);
      AVAILABLE_RESOLUTION.add(IXBConflictResolution.OVERWRITE);
    }

    return getAllResolutions();
  }

}
