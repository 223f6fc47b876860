package wt.epm.build;

import java.util.Iterator;

import wt.build.BuildDelegateFactory;
import wt.build.BuildHistory;
import wt.build.BuildHistoryDelegate;
import wt.build.BuildSource;
import wt.build.ValidateSourceForBuildDelegate;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.util.WTException;

public class EPMDefaultBuildHistoryDelegate implements BuildHistoryDelegate {

	private static final int BUILT = 0;

	public WTCollection getBuildHistory(WTCollection buildRules) throws WTException {
		WTHashSet histories = new WTHashSet();
		for (Iterator it = buildRules.persistableIterator(EPMBuildRule.class, true); it.hasNext();) {
			EPMBuildRule rule = (EPMBuildRule) it.next();
			histories.add(EPMBuildHistory.newEPMBuildHistory(rule.getBuildSource(), rule.getBuildTarget(), rule.getUniqueID(),
					rule.getBuildType(), BUILT));
		}
		return histories;
	}

	public void validateBuildSourceForBuildHistory(WTCollection buildHistories) throws WTException {
		BuildDelegateFactory factory = new BuildDelegateFactory();
		for (Iterator it = buildHistories.persistableIterator(); it.hasNext();) {
			BuildSource source = ((BuildHistory) it.next()).getBuiltBy();
			ValidateSourceForBuildDelegate[] delegates = factory.getValidateSourceForBuildDelegates(source);
			for (int i = 0; i < delegates.length; i++) {
				delegates[i].validateSourceForBuild(source);
			}
		}
	}
}
