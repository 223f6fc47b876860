package wt.dataops.objectcol;

import java.io.Serializable;

public abstract class ValueObject implements Serializable {

	static final long serialVersionUID = 1;
}
