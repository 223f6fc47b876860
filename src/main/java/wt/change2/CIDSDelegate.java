package wt.change2;

import java.util.List;
import java.util.Set;

import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.util.WTException;

public interface CIDSDelegate {

	public Set getDSCIInfoForDS(WTPart designSolution) throws WTException;

	public Set getCIDSInfoForCI(WTPart configurationItem) throws WTException;

	public WTPart getCIForUsageLink(WTPartUsageLink usageLink) throws WTException;

	public boolean isDesignSolution(WTPart part) throws WTException;

	public boolean isConfigurationItem(WTPart part) throws WTException;

	public List<WTPart> getDSsForCI(WTPartMaster configurationItem) throws WTException;
}
