package wt.esi;

import java.util.Set;

import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface ERPMaterialConfigurationService {

    public Set getSoftTypesForAutomatedERPMaterialCreation(WTContainerRef containerRef) throws WTException;
}
