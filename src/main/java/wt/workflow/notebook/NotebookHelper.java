package wt.workflow.notebook;

import wt.services.ServiceFactory;

public final class NotebookHelper {

	public static final NotebookService service = ServiceFactory.getService(NotebookService.class);

	private NotebookHelper() {
	}
}
