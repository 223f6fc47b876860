package wt.navigation;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public interface Sorting extends Serializable {

	public List sort(Collection objects);
}
