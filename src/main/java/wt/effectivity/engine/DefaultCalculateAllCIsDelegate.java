package wt.effectivity.engine;

import java.util.ArrayList;
import java.util.List;

import wt.change2.Impacts;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.part.EffectivityCalculationStatus;
import wt.part.WTPartMaster;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.util.WTException;

public class DefaultCalculateAllCIsDelegate implements CalculateAllCIsDelegate {

	public List getAllCIsToBeCalculated() throws WTException {
		List<WTPartMaster> masters = new ArrayList<WTPartMaster>();
		QueryResult links = PersistenceHelper.manager.find((StatementSpec) new QuerySpec(Impacts.class));
		while (links.hasMoreElements()) {
			WTPartMaster master = ((Impacts) links.nextElement()).getImpactedPartMaster();
			if (!masters.contains(master) && !EffectivityCalculationStatus.OK.equals(master.getEffCalculationStatus()))
				masters.add(master);
		}
		return masters;
	}
}
