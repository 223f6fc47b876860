package wt.csm.query;

import wt.util.WTException;

public class CSMQueryException extends WTException {

	static final long serialVersionUID = 1;

	public CSMQueryException(String msg) {
		super(msg);
	}
}
