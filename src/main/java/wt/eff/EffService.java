package wt.eff;

import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.eff.format.EffState;
import wt.eff.format.EffType;
import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

@RemoteInterface
public interface EffService {

    public QueryResult getEffs(EffManagedVersion version) throws WTException;

    public Map<EffManagedVersion, Set<Eff>> getEffs(WTSet versions) throws WTException;

    public QueryResult getEffectivity(EffRecordable recordable) throws WTException;

    public boolean isSiblingPropagationEnabled(WTContainerRef containerRef) throws WTException;

    public boolean isStructurePropagationEnabled(WTContainerRef containerRef) throws WTException;

    public boolean isRecursiveSiblingPropagationEnabled(WTContainerRef containerRef) throws WTException;

    public ConfigSpec getStructurePropagationConfigSpec(WTContainerRef containerRef) throws WTException;

    public Map<WTReference, List<ClientEffGroup>> getClientEffGroups(List<WTReference> changeables) throws WTException;

    public Map<WTReference, List<ClientEffGroup>> getPendingClientEffGroupsForChangeables(Set<WTReference> changeables) throws WTException;

    public EffState getEffState(EffType effType, ObjectReference contextRef, WTReference changeableRef) throws WTException;
}
