package wt.part.build;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.method.RemoteInterface;
import wt.part.PartUsesOccurrence;
import wt.util.WTException;

@RemoteInterface
public interface WTPartBuildService {

    public WTKeyedMap getDeletedBuildReferences2(WTCollection parts) throws WTException;

    public boolean canCreateOccurrence(PartUsesOccurrence occurrence) throws WTException;

    public void disassociatePartStructureLinks(WTCollection buildRules, WTSet occurrences) throws WTException;
}
