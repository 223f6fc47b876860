/*
 * Works out, for each document version about to be deleted, the identifier of the object that
 * should stand in for it. A version whose branch already has a recorded substitute gets that one.
 * Any other version walks back through predecessor iterations that are also being deleted and
 * takes the first predecessor outside that set. Branch substitutes are built from the latest
 * iterations in the set and kept in a map shared across the whole transaction, so later calls
 * reuse earlier results.
 */
package wt.epm.workspaces;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.doc.DocumentVersion;
import wt.epm.util.EPMCache;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.vc.ControlBranch;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;

class DeleteHandler
{
  /**
   * Identity key for the transaction's global map; a private Object instance cannot clash with any
   * other key.
   */
  private static Object SUBSTITUTES_FOR_VERSIONS = new Object();
  
  public static WTValuedMap findSubstitutes(WTCollection payload)
    throws WTException
  {
	  
    WTCollection versions = payload.subCollection(DocumentVersion.class, true);
    if (versions.isEmpty())
      return new WTValuedHashMap();
    
    EPMCache.ObjectCache cache = new EPMCache.ObjectCache(versions);
    WTValuedMap substitutesForVersions = findSubstitutesForVersions(versions);

    WTValuedMap substitutes = new WTValuedHashMap();


    for (Iterator it=versions.persistableIterator(); it.hasNext(); )
    {
    	Iterated version = (Iterated) it.next();
      // Branch substitutes are keyed by ControlBranch identifier, so the version's branch id is
      // wrapped the same way for the lookup.
      ObjectIdentifier bid = new ObjectIdentifier(ControlBranch.class,
                                                  version.getBranchIdentifier());

      if (substitutesForVersions.containsKey(bid))
      {
        // Entries from earlier calls in the same transaction win here, since the shared map is
        // checked first.
        substitutes.put(version, substitutesForVersions.getQueryKey(bid));
        continue;
      }
      
      // walk back past predecessors that are being deleted as well
      Iterated curr = version;
      while ((getPredecessorId(curr) != null) && 
             (cache.get(getPredecessorId(curr)) != null)) 
        curr = (Iterated) cache.get(getPredecessorId(curr));

      // curr is the earliest deleted iteration in the chain; e.g. deleting A.2 and A.3 of A.1,
      // A.2, A.3 sends A.3 back to A.2, whose predecessor A.1 is not cached, so A.3 maps to A.1,
      // and the value is null if the chain ends inside the delete set.
      substitutes.put(version, getPredecessorId(curr));
    }

    return substitutes;
  }


  private static WTValuedMap findSubstitutesForVersions(WTCollection versions)
    throws WTException
  {
    WTValuedMap substitutesForVersions    = getSubstitutesForVersions();


    // With filterOn true this holds the versions that are latest iterations; if there are none,
    // the shared map is returned unchanged.
    WTCollection nonLatestVersions = filterOnLatest(versions, true);
    if (nonLatestVersions.isEmpty())
      return substitutesForVersions;


    Collection branches = VersionControlServerHelper.getControlBranches(
        nonLatestVersions);

    EPMCache.ObjectCache cache = new EPMCache.ObjectCache(branches);

    WTCollection branchedVersions = new WTHashSet();
    WTValuedMap branchForVersions = new WTValuedHashMap();
    for (Iterator it=cache.objects().iterator(); it.hasNext(); )
    {
      ControlBranch branch = (ControlBranch) it.next();
      ControlBranch rootBranch = branch;
      // Walks up branch predecessors that are also among the cached branches to reach the root
      // branch within this set.
      while ((getPredecessorId(rootBranch) != null) && 
             (cache.get(getPredecessorId(rootBranch)) != null)) 
        rootBranch = (ControlBranch) cache.get(getPredecessorId(rootBranch));

      ObjectReference branchPoint = rootBranch.getBranchPoint();
      // A branch point that resolves to an object is queued so its latest iteration can stand in
      // for the branch; otherwise the branch point's key itself is recorded.
      if (branchPoint.getObject() != null)
      {
        Iterated branchVersion = (Iterated) rootBranch.getBranchPoint().getObject();
        branchedVersions.add(branchVersion);
        branchForVersions.put(branchVersion, branch);
      }
      else
      {
        substitutesForVersions.put(branch, branchPoint.getKey());
      }
    }

    if (branchedVersions.size() > 0)
    {
      // Maps each branch-point version to its latest iteration in one call; a null latest
      // iteration leaves that branch without a substitute.
      Map remap = VersionControlHelper.service.getLatestIterations(
          branchedVersions, false);
      


      for (Iterator it=remap.entrySet().iterator(); it.hasNext();)
      {
        WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) it.next();
        Iterated oldV = (Iterated) entry.getKeyAsPersistable();
        Iterated newV = (Iterated) entry.getValueAsPersistable();
        ControlBranch branch = (ControlBranch)
            branchForVersions.getPersistable(oldV);

        if (newV != null)
        {
          substitutesForVersions.put(branch,
                                     newV.getPersistInfo().getObjectIdentifier());
        }
      }
    }

    return substitutesForVersions;
  }


  private static WTCollection filterOnLatest(WTCollection versions,
                                             boolean filterOn)
    throws WTException
  {
    WTCollection ret = new WTArrayList();

    for (Iterator it=versions.persistableIterator(Iterated.class, true); it.hasNext(); )
    {
      Iterated v = (Iterated) it.next();
      boolean isLatest = VersionControlHelper.isLatestIteration(v);
      // filterOn true keeps latest iterations and false keeps all the others.
      if ((isLatest && filterOn) || (!isLatest && !filterOn))
        ret.add(v);
    }

    return ret;
  }


  private static ObjectIdentifier getPredecessorId(ControlBranch b)
  {
    // Both overloads return the predecessor's identifier, or null when there is none, which ends
    // the walk-back loops.
    return (b.getPredecessorReference() != null) ?
        (ObjectIdentifier) b.getPredecessorReference().getKey() : null;
  }


  private static ObjectIdentifier getPredecessorId(Iterated v)
  {
    return ((v.getIterationInfo() != null) &&
            (v.getIterationInfo().getPredecessor() != null)) ?
        (ObjectIdentifier) v.getIterationInfo().getPredecessor().getKey() : null;
  }


  // kept in the transaction's global map so it is shared within one transaction
  private static WTValuedMap getSubstitutesForVersions()
    throws WTException
  {
    Map globals = Transaction.getGlobalMap();
    WTValuedMap substitutesForVersions = (WTValuedMap)
    globals.get(SUBSTITUTES_FOR_VERSIONS);
    // Created on first use in a transaction and reused by every later call in it.
    if (substitutesForVersions == null)
    {
      substitutesForVersions = new WTValuedHashMap();
      globals.put(SUBSTITUTES_FOR_VERSIONS, substitutesForVersions);
    }

    return substitutesForVersions;
  }

}
