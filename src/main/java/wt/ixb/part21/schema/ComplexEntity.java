package wt.ixb.part21.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ComplexEntity {

	private final List<Object> objects = new ArrayList<Object>();
	private final Set<String> objectIds = new LinkedHashSet<String>();

	public void addObjects(List<Object> list) {
		objects.addAll(list);
	}

	public List<Object> getObjects() {
		return objects;
	}

	public boolean isValid() {
		return objects.size() > 1;
	}

	public Collection<String> getObjectIds() {
		return objectIds;
	}

	public void addObjectId(String id) {
		objectIds.add(id);
	}
}
