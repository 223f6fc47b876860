package wt.vc.struct;

import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.collections.WTValuedMap;
import wt.sandbox.SandboxHelper;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public final class StructCopyLinkUtility
{
  private StructCopyLinkUtility()
  {
  }

  public static boolean isInsertNode(Iterated iteration)
  {
    return !VersionControlHelper.isLatestIteration(iteration);
  }

  public static boolean isNonLatestCheckout(Workable workable)
  {
    return workable instanceof Iterated && WorkInProgressHelper.isCheckedOut(workable)
      && !((Iterated) workable).isLatestIteration();
  }

  public static boolean isNonLatestCheckout(ObjectToObjectLink link, WTValuedMap predecessorsToTargetsMap)
    throws WTException
  {
    return isNonLatestCheckoutPredecessor(link.getRoleAObject(), predecessorsToTargetsMap)
      || isNonLatestCheckoutPredecessor(link.getRoleBObject(), predecessorsToTargetsMap);
  }

  public static boolean isCopyLinkOnRevise(WTValuedMap predecessorsToTargetsMap, ObjectToObjectLink link)
    throws WTException
  {
    return isRevised(link.getRoleAObject(), predecessorsToTargetsMap)
      && isRevised(link.getRoleBObject(), predecessorsToTargetsMap);
  }

  public static boolean isDescribeLinkValidToBeCopied(IteratedDescribeLink link, WTValuedMap predecessorsToTargetsMap,
    boolean copyOnRevise) throws WTException
  {
    if (copyOnRevise)
    {
      return true;
    }
    return !isRevised(link.getRoleAObject(), predecessorsToTargetsMap)
      && !isRevised(link.getRoleBObject(), predecessorsToTargetsMap);
  }

  public static boolean isSandboxWorkingCopy(Iterated iteration) throws WTException
  {
    return SandboxHelper.service.isWorkingCopy(iteration);
  }

  private static boolean isNonLatestCheckoutPredecessor(Persistable role, WTValuedMap predecessorsToTargetsMap)
    throws WTException
  {
    return role instanceof Workable && predecessorsToTargetsMap.getPersistable(role) != null
      && isNonLatestCheckout((Workable) role);
  }

  private static boolean isRevised(Persistable role, WTValuedMap predecessorsToTargetsMap) throws WTException
  {
    Persistable target = predecessorsToTargetsMap.getPersistable(role);
    if (!(role instanceof Versioned) || !(target instanceof Versioned))
    {
      return false;
    }
    return !VersionControlHelper.getVersionIdentifier((Versioned) role).getValue()
      .equals(VersionControlHelper.getVersionIdentifier((Versioned) target).getValue());
  }
}
