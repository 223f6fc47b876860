package wt.fc;

import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.method.RemoteInterface;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.util.WTException;

@RemoteInterface
public interface PersistenceManager
{
	Persistable save(Persistable obj) throws WTException;

	Persistable store(Persistable obj) throws WTException;

	Persistable modify(Persistable obj) throws WTException;

	Persistable delete(Persistable obj) throws WTException;

	void delete(WTCollection objects) throws WTException;

	WTSet delete(WTSet objects) throws WTException;

	Persistable refresh(Persistable obj) throws WTException;

	Persistable refresh(ObjectIdentifier objId) throws WTException;

	Persistable refresh(ObjectIdentifier objId, boolean fullRefresh) throws WTException;

	Persistable refresh(Persistable obj, boolean fullRefresh, boolean inPlace) throws WTException;

	Persistable lockAndRefresh(Persistable obj) throws WTException;

	QueryResult find(StatementSpec statement) throws WTException;

	void inflate(QueryResult result, java.util.Vector displayAttributes) throws WTException;

	ObjectVectorIfc find(StatementSpec statement, ObjectVectorIfc result) throws WTException;

	WTCollection find(StatementSpec statement, WTCollection result) throws WTException;

	ResultProcessor find(StatementSpec statement, ResultProcessor result) throws WTException;

	WTCollection store(WTCollection objects) throws WTException;

	WTCollection modify(WTCollection objects) throws WTException;

	WTCollection save(WTCollection objects) throws WTException;

	WTCollection prepareForModification(WTCollection objects) throws WTException;

	default Persistable prepareForModification(Persistable obj) throws WTException
	{
		WTArrayList objects = new WTArrayList();
		objects.add(obj);
		return (Persistable) prepareForModification(objects).persistableIterator().next();
	}

	default Persistable prepareForModification(ObjectReference ref) throws WTException
	{
		return prepareForModification(ref.getObject());
	}

	default Persistable refresh(Persistable obj, boolean fullRefresh) throws WTException
	{
		return refresh(obj, fullRefresh, false);
	}

	QueryResult find(Class linkClass, Persistable obj1, String obj1Role, Persistable obj2) throws WTException;

	QueryResult navigate(Persistable obj, String role, Class linkClass) throws WTException;

	QueryResult navigate(Persistable obj, String role, Class linkClass, boolean onlyOtherSide) throws WTException;

	QueryResult navigate(Persistable obj, String role, QuerySpec criteria) throws WTException;

	QueryResult navigate(Persistable obj, String role, QuerySpec criteria, boolean onlyOtherSide) throws WTException;

	String getNextSequence(Class sequenceClass) throws WTException;
}
