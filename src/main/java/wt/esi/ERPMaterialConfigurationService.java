package wt.esi;

import java.util.Set;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public interface ERPMaterialConfigurationService {

    public Set getSoftTypesForAutomatedERPMaterialCreation(WTContainerRef containerRef) throws WTException;
}
