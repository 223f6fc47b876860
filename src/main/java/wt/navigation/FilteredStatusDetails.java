package wt.navigation;

import java.io.Serializable;

public class FilteredStatusDetails implements Serializable {

	static final long serialVersionUID = 1;
}
