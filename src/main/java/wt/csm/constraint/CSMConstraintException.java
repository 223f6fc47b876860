package wt.csm.constraint;

import wt.util.WTException;

public class CSMConstraintException extends WTException {

	static final long serialVersionUID = 1;
}
