package wt.epm.workspaces;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class EPMCheckpoint extends _EPMCheckpoint {

	static final long serialVersionUID = 1;

	public EPMWorkspace getAssociatedWorkspace() throws WTException {
		if (!PersistenceHelper.isPersistent(this)) {
			return null;
		}
		QuerySpec spec = new QuerySpec(EPMWorkspace.class);
		spec.appendWhere(new SearchCondition(EPMWorkspace.class, EPMWorkspace.CHECKPOINT_REFERENCE + ".key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(this).getId()), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find((StatementSpec) spec);
		return result.hasMoreElements() ? (EPMWorkspace) result.nextElement() : null;
	}
}
