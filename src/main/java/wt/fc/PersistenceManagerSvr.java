package wt.fc;

import java.sql.Timestamp;

import wt.fc.batch.BatchSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospector;
import wt.pds.AccessControllerProcessor;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public interface PersistenceManagerSvr
{
	QueryResult query(StatementSpec statement) throws WTException;

	ObjectVectorIfc query(StatementSpec statement, ObjectVectorIfc result) throws WTException;

	ResultProcessor query(StatementSpec statement, ResultProcessor result) throws WTException;

	WTCollection query(StatementSpec statement, WTCollection result) throws WTException;

	QueryResult query(StatementSpec statement, AccessControllerProcessor processor) throws WTException;

	default QueryResult query(Class linkClass, Persistable obj, String role, Persistable other) throws WTException
	{
		LinkInfo info = (LinkInfo) WTIntrospector.getClassInfo(linkClass);
		boolean roleA = info.getRoleA().getName().equals(role);
		QuerySpec spec = new QuerySpec(linkClass);
		spec.appendWhere(new SearchCondition(linkClass, "roleAObjectRef.key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(roleA ? obj : other).getId()), new int[] { 0 });
		spec.appendAnd();
		spec.appendWhere(new SearchCondition(linkClass, "roleBObjectRef.key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(roleA ? other : obj).getId()), new int[] { 0 });
		return query(spec);
	}

	Persistable restore(ObjectIdentifier oid) throws WTException;

	Persistable restore(Persistable obj) throws WTException;

	Persistable restore(ObjectIdentifier oid, boolean checkAccess) throws WTException;

	Persistable restore(Persistable obj, boolean checkAccess, boolean lock, boolean refresh) throws WTException;

	Persistable restore(Persistable obj, boolean checkAccess, boolean lock, boolean refresh, boolean inflate) throws WTException;

	Persistable store(Persistable obj, Timestamp createStamp, Timestamp modifyStamp) throws WTException;

	void lock(Persistable obj) throws WTException;

	void lock(Persistable obj, boolean wait) throws WTException;

	void lock(Class persistableClass) throws WTException;

	void lock(Persistable obj, int timeout, int attempts) throws WTException;

	void lock(Persistable obj, int timeout, boolean wait) throws WTException;

	QueryResult expand(Persistable obj, String role, QuerySpec linkQuery, boolean onlyOtherSide) throws WTException;

	QueryResult expand(Persistable obj, String role, Class linkClass, boolean onlyOtherSide) throws WTException;

	int execute(BatchSpec spec) throws WTException;

	void remove(Persistable obj) throws WTException;

	void remove(WTCollection objects) throws WTException;

	void insert(Persistable obj) throws WTException;

	void insert(WTCollection objects) throws WTException;

	void update(Persistable obj) throws WTException;

	void update(Persistable obj, boolean changeModifyStamp) throws WTException;

	void update(Persistable obj, String attribute, Object value) throws WTException;

	void update(WTCollection objects) throws WTException;

	void update(WTCollection objects, boolean changeModifyStamp) throws WTException;

	BinaryLink copyLink(BinaryLink link, Persistable roleObject, String role, Persistable otherRoleObject) throws WTException;

	WTValuedHashMap copyLink(WTValuedMap linkMap) throws WTException;
}
