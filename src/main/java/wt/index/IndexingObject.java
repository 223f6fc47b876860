package wt.index;

import java.util.HashMap;

public class IndexingObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
