package wt.wrmf.delivery;

import java.io.Serializable;

public class TransparentInbox implements Serializable {

	static final long serialVersionUID = 1;
}
