package wt.epm.structure;

import java.util.Hashtable;

import wt.epm.EPMDocument;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;

public class EPMRecursiveQueryUtility {

	public static EPMRecursiveResultSet navigateDownRecursive(EPMDocument seed, QuerySpec querySpec, boolean onlyOtherSide,
			ConfigSpec configSpec, Class linkClass, String role, int depth, Hashtable visited) throws WTException, WTPropertyVetoException {
		ObjectVector rows = new ObjectVector();
		visited.put(PersistenceHelper.getObjectIdentifier(seed), seed);
		navigateDown(seed, querySpec, onlyOtherSide, configSpec, new Relationship(linkClass, role), depth, visited, rows);
		return new EPMRecursiveResultSet(rows);
	}

	private static void navigateDown(EPMDocument parent, QuerySpec querySpec, boolean onlyOtherSide, ConfigSpec configSpec,
			Relationship relationship, int depth, Hashtable visited, ObjectVector rows) throws WTException {
		if (depth == 0)
			return;
		QueryResult children = EPMNavigateUtility.navigateMasterToIteration(EPMNavigateUtility.getId(parent), relationship, querySpec,
				onlyOtherSide, configSpec);
		while (children.hasMoreElements()) {
			Object row = children.nextElement();
			rows.addElement(row);
			Persistable child = onlyOtherSide ? (Persistable) row : ((Persistable[]) row)[1];
			if (child instanceof EPMDocument && visited.put(PersistenceHelper.getObjectIdentifier(child), child) == null)
				navigateDown((EPMDocument) child, querySpec, onlyOtherSide, configSpec, relationship, depth - 1, visited, rows);
		}
	}
}
