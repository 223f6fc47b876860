package wt.epm.alternaterep;

import wt.epm.workspaces.EPMWorkspace;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

public interface EPMAlternateRepManager {

    AlternateRepresentation createAlternateRepresentation(AlternateRepContainer container) throws WTException;

    AlternateRepresentation createAlternateRepresentation(AlternateRepContainer container, WTCollection collection) throws WTException;

    WTCollection computeResultRules(AlternateRepresentation rep, AlternateRepContainer container, ConfigSpec config, boolean persistFlag) throws WTException;

    WTKeyedMap getNavigationFilters(WTCollection alternateReps) throws WTException;

    WTKeyedMap getAlternateRepresentations(WTCollection containers) throws WTException;

    WTKeyedMap getDefinationRules(WTCollection alternatRep) throws WTException;

    void setDefinitionRules(WTKeyedMap representationToRulesMap) throws WTException;

    void updateDerivedAlternateRepresentation(AlternateRepContainer sourceCAR, AlternateRepContainer imageCAR, EPMWorkspace ws) throws WTException;
}
