package wt.change2;

import wt.part.WTPartMaster;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ProblemProduct extends _ProblemProduct {

	static final long serialVersionUID = 1;

	public static ProblemProduct newProblemProduct(WTPartMaster master, ChangeIssue issue) throws WTException {
		ProblemProduct link = new ProblemProduct();
		link.initialize();
		try {
			link.setWTPartMaster(master);
			link.setChangeIssue(issue);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return link;
	}
}
