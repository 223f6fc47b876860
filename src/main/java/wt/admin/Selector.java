package wt.admin;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.type.TypedUtility;
import wt.util.WTException;

public class Selector implements ObjectMappable, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String CLASSNAME = Selector.class.getName();

	public static final String TOP_CLASS = "wt.fc.WTObject";

	public static final String OWNER_REF = "ownerRef";
	public static final String TYPE_ID = "typeId";
	public static final String STATE_NAME = "stateName";
	public static final String EVENT_KEY = "eventKey";

	private AdminDomainRef ownerRef;
	private String typeId;
	private String stateName;
	private String eventKey;

	public static Selector newSelector() throws WTException {
		return new Selector();
	}

	public static Selector newSelector(Selector other) {
		Selector selector = new Selector();
		selector.ownerRef = other.ownerRef;
		selector.typeId = other.typeId;
		selector.stateName = other.stateName;
		selector.eventKey = other.eventKey;
		return selector;
	}

	public AdminDomainRef getOwnerRef() {
		return ownerRef;
	}

	public void setOwnerRef(AdminDomainRef ownerRef) {
		this.ownerRef = ownerRef;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getStateName() {
		return stateName;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public boolean isGoodForRule() {
		return ownerRef != null && typeId != null;
	}

	public boolean isGoodForList() {
		return ownerRef != null && typeId != null;
	}

	public boolean isMoreGeneral(Selector other) {
		if (stateName != null && !stateName.equals(other.stateName))
			return false;
		if (eventKey != null && !eventKey.equals(other.eventKey))
			return false;
		if (ownerRef != null && !ownerRef.equals(other.ownerRef)
				&& !AdministrativeDomainServerHelper.manager.isAncestorDomain(ownerRef, other.ownerRef))
			return false;
		return typeId == null || TOP_CLASS.equals(typeId) || typeId.equals(other.typeId)
				|| (other.typeId != null && TypedUtility.isInstanceOf(other.typeId, typeId));
	}

	public QuerySpec getQuerySpec(Class target) throws WTException {
		QuerySpec qs = new QuerySpec(target);
		boolean first = true;
		if (ownerRef != null) {
			qs.appendWhere(new SearchCondition(target, "selector.ownerRef.key.id", SearchCondition.EQUAL,
					ownerRef.getKey().getId()), new int[] { 0 });
			first = false;
		}
		String[][] fields = { { "selector." + TYPE_ID, typeId }, { "selector." + STATE_NAME, stateName },
				{ "selector." + EVENT_KEY, eventKey } };
		for (String[] field : fields) {
			if (field[1] == null)
				continue;
			if (!first)
				qs.appendAnd();
			qs.appendWhere(new SearchCondition(target, field[0], SearchCondition.EQUAL, field[1]), new int[] { 0 });
			first = false;
		}
		return qs;
	}

	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	@Override
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		output.writeObject(OWNER_REF, ownerRef, AdminDomainRef.class, true);
		output.setString(TYPE_ID, typeId);
		output.setString(STATE_NAME, stateName);
		output.setString(EVENT_KEY, eventKey);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		ownerRef = (AdminDomainRef) input.readObject(OWNER_REF, ownerRef, AdminDomainRef.class, true);
		typeId = input.getString(TYPE_ID);
		stateName = input.getString(STATE_NAME);
		eventKey = input.getString(EVENT_KEY);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Selector))
			return false;
		Selector selector = (Selector) other;
		return equal(ownerRef, selector.ownerRef) && equal(typeId, selector.typeId)
				&& equal(stateName, selector.stateName) && equal(eventKey, selector.eventKey);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		int hash = ownerRef == null ? 0 : ownerRef.hashCode();
		hash = hash * 31 + (typeId == null ? 0 : typeId.hashCode());
		hash = hash * 31 + (stateName == null ? 0 : stateName.hashCode());
		return hash * 31 + (eventKey == null ? 0 : eventKey.hashCode());
	}

	@Override
	public String toString() {
		return "[" + ownerRef + ", " + typeId + ", " + stateName + ", " + eventKey + "]";
	}
}
