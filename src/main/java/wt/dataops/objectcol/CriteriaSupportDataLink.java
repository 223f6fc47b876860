package wt.dataops.objectcol;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.facade.dataops.objectcol.CriteriaSupportData;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * Links a rule to the object it supplies data for (a replica vault for a replication rule).
 */
@GenAsBinaryLink(
		roleA=@GeneratedRole(name="theCriteriaSupportData", type=Persistable.class),
		roleB=@GeneratedRole(name="theCollectionCriteria", type=CollectionCriteria.class)
		)
public class CriteriaSupportDataLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	public static CriteriaSupportDataLink newCriteriaSupportDataLink(Persistable supportData, CollectionCriteria criteria)
			throws WTException {
		CriteriaSupportDataLink link = new CriteriaSupportDataLink();
		link.initialize(supportData, criteria);
		return link;
	}

	public CriteriaSupportData getCriteriaSupportData() {
		return (CriteriaSupportData) getRoleAObject();
	}

	public CollectionCriteria getCollectionCriteria() {
		return (CollectionCriteria) getRoleBObject();
	}
}
