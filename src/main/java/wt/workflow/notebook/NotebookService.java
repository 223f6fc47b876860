package wt.workflow.notebook;

import java.util.Enumeration;

import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.util.WTException;

@RemoteInterface
public interface NotebookService {

	Enumeration getNotebooks(WTPrincipal owner, boolean includePersonal) throws WTException;
}
