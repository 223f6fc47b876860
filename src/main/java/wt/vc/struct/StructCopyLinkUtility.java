package wt.vc.struct;

import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

public final class StructCopyLinkUtility
{
  private StructCopyLinkUtility()
  {
  }

  public static boolean isInsertNode(Iterated iteration)
  {
    return !VersionControlHelper.isLatestIteration(iteration);
  }
}
