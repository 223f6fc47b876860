package wt.workflow.notebook;

import java.io.Serializable;
import java.util.Enumeration;

import wt.fc.PersistenceHelper;
import wt.org.WTPrincipal;
import wt.ownership.OwnershipHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;

public class StandardNotebookService extends StandardManager implements NotebookService, Serializable {

	private static final String CLASSNAME = StandardNotebookService.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardNotebookService newStandardNotebookService() throws WTException {
		StandardNotebookService instance = new StandardNotebookService();
		instance.initialize();
		return instance;
	}

	public Enumeration getNotebooks(WTPrincipal owner, boolean includePersonal) throws WTException {
		QuerySpec spec = new QuerySpec(Notebook.class);
		spec.appendWhere(OwnershipHelper.getSearchCondition(Notebook.class, owner, true), new int[] { 0 });
		if (!includePersonal) {
			spec.appendAnd();
			spec.appendWhere(new SearchCondition(Notebook.class, Notebook.PERSONAL, false), new int[] { 0 });
		}
		return PersistenceHelper.manager.find(spec);
	}
}
