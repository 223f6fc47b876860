package wt.vc;

import java.util.Vector;
import wt.conflict.ConflictResolution;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface VersionControlService {

    public QueryResult allVersionsOf(Mastered master) throws WTException;

    public QueryResult allVersionsOf(Versioned version) throws WTException;

    public Vector allVersionsFrom(Versioned version) throws WTException;

    public QueryResult allVersionsOf(WTCollection masters, Class targetClass) throws WTException;

    public QueryResult allVersionsOf(WTCollection masters, boolean latestIterationsOnly) throws WTException;

    public void insertNodes(WTKeyedMap nodesToBranchPoints) throws WTException;

    public QueryResult allIterationsOf(Mastered master) throws WTException;

    public QueryResult allIterationsOf(WTCollection masters, boolean latestFirst) throws WTException;

    public QueryResult allIterationsFrom(Iterated iteration) throws WTException;

    public wt.fc.collections.WTKeyedMap allIterationsFrom(WTCollection iterations) throws WTException;

    public QueryResult iterationsOf(Iterated iteration) throws WTException;

    public QueryResult iterationsOf(WTCollection iterations, Class targetClass, boolean includeMarkedForDelete) throws WTException;

    public Iterated predecessorOf(Iterated iteration) throws WTException;

    public Iterated rollback(Iterated from, Iterated to) throws WTException, WTPropertyVetoException;

    public boolean isFirstIteration(Iterated iteration) throws WTException;

    public Iterated getLatestIteration(Iterated iteration, boolean includeMarkedForDelete) throws WTException;

    public WTValuedMap getLatestIterations(WTCollection iterations, boolean includeMarkedForDelete) throws WTException;

    public Versioned newVersion(Versioned version) throws WTException, WTPropertyVetoException;

    public Versioned newVersion(Versioned version, VersionIdentifier versionId, IterationIdentifier iterationId) throws WTException, WTPropertyVetoException;

    public Iterated newIteration(Iterated iteration) throws WTException, WTPropertyVetoException;

    public Iterated newIteration(Iterated iteration, boolean copyAttributes) throws WTException, WTPropertyVetoException;

    public Iterated appendIteration(long branchId, Iterated iteration) throws WTException, WTPropertyVetoException;

    public WTValuedMap newIterations(WTCollection iterations) throws WTException, WTPropertyVetoException;

    public Iterated supersede(Iterated superseded, Iterated superseding) throws WTException, WTPropertyVetoException;

    public WTValuedMap supersede(WTValuedMap supersededToNew) throws WTException, WTPropertyVetoException;

    public WTValuedMap derivedFroms(WTCollection iterations) throws WTException;

    public void deleteIterations(WTCollection iterations, ConflictResolution[] resolutions) throws WTException, WTPropertyVetoException;

    public void deleteIterations(WTCollection iterations, ConflictResolution[] resolutions, boolean checkAccess) throws WTException, WTPropertyVetoException;

    public Iterated refresh(VersionForeignKey key) throws WTException;

    public boolean isRevisable(Versioned version, boolean checkAccess) throws WTException;

    public WTValuedMap newVersions(WTCollection versions, boolean copyAttributes) throws WTException, WTPropertyVetoException;

    public WTValuedMap newVersions(WTKeyedMap versionsToIds, boolean copyAttributes) throws WTException, WTPropertyVetoException;

    public WTKeyedMap checkLatestRevisions(WTCollection versions, boolean viewSpecific) throws WTException;

    public WTKeyedMap getNextReviseLabels(WTCollection versions, int count) throws WTException;

    public OneOffVersioned newOneOffVersion(Versioned version) throws WTException, WTPropertyVetoException;

    public WTValuedMap merge(WTValuedMap sourceToTarget, String note) throws WTException, WTPropertyVetoException;
}
