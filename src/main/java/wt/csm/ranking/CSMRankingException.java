package wt.csm.ranking;

import wt.util.WTException;

public class CSMRankingException extends WTException {

	static final long serialVersionUID = 1;

	public CSMRankingException(String msg) {
		super(msg);
	}

	public CSMRankingException(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}
}
