package wt.fv.tools;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class WMP_Stats implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<Long, WMP_Mastered> masteredObjMap = new LinkedHashMap<Long, WMP_Mastered>();

	public Set<Long> getMasteredObjMapKeySet() {
		return masteredObjMap.keySet();
	}

	public WMP_Mastered getMasteredObj(Long key) {
		return masteredObjMap.get(key);
	}

	public void putMasteredObj(Long key, WMP_Mastered mastered) {
		masteredObjMap.put(key, mastered);
	}
}
