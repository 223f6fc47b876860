package wt.change2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wt.changeAction.ChangeActionHelper;
import wt.effectivity.engine.CIDSInfo;
import wt.effectivity.engine.DSCIInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.part.WTPart;
import wt.part.WTPartHelper;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.util.WTException;
import wt.vc.config.ConfigHelper;
import wt.vc.config.LatestConfigSpec;

public class DefaultCIDSDelegate implements CIDSDelegate {

	public Set getDSCIInfoForDS(WTPart designSolution) throws WTException {
		Set<DSCIInfo> infos = new HashSet<DSCIInfo>();
		QueryResult links = PersistenceHelper.manager.navigate(designSolution.getMaster(), "usedBy", WTPartUsageLink.class, false);
		while (links.hasMoreElements()) {
			WTPartUsageLink link = (WTPartUsageLink) links.nextElement();
			WTPart configurationItem = latest(link.getUsedBy().getMaster());
			if (PersistenceHelper.isEquivalent(configurationItem, link.getUsedBy()) && isConfigurationItem(configurationItem))
				infos.add(new DSCIInfo(link, null, configurationItem));
		}
		return infos;
	}

	public Set getCIDSInfoForCI(WTPart configurationItem) throws WTException {
		Set<CIDSInfo> infos = new HashSet<CIDSInfo>();
		QueryResult uses = WTPartHelper.service.getUsesWTParts(configurationItem, new LatestConfigSpec());
		while (uses.hasMoreElements()) {
			Persistable[] pair = (Persistable[]) uses.nextElement();
			if (pair[1] instanceof WTPart && isDesignSolution((WTPart) pair[1]))
				infos.add(new CIDSInfo((WTPartUsageLink) pair[0], null, (WTPart) pair[1]));
		}
		return infos;
	}

	public WTPart getCIForUsageLink(WTPartUsageLink usageLink) throws WTException {
		WTPart usedBy = usageLink.getUsedBy();
		return isConfigurationItem(usedBy) ? usedBy : null;
	}

	public boolean isDesignSolution(WTPart part) throws WTException {
		return ChangeActionHelper.service.getCandidateLinks(null, (WTPartMaster) part.getMaster(), null).hasMoreElements();
	}

	public boolean isConfigurationItem(WTPart part) throws WTException {
		WTPartMaster master = (WTPartMaster) part.getMaster();
		return ChangeHelper2.service.getDirectivesImpactedBy(master).hasMoreElements()
				|| ChangeHelper2.service.getActionsAddressedBy(master).hasMoreElements();
	}

	public List<WTPart> getDSsForCI(WTPartMaster configurationItem) throws WTException {
		List<WTPart> designSolutions = new ArrayList<WTPart>();
		WTPart latest = latest(configurationItem);
		if (latest != null) {
			for (Object info : getCIDSInfoForCI(latest))
				designSolutions.add(((CIDSInfo) info).getDesignSoltution());
		}
		return designSolutions;
	}

	private static WTPart latest(wt.vc.Mastered master) throws WTException {
		QueryResult iterations = ConfigHelper.service.filteredIterationsOf(master, new LatestConfigSpec());
		return iterations.hasMoreElements() ? (WTPart) iterations.nextElement() : null;
	}
}
