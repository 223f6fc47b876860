package wt.clients.project;

import wt.clients.util.TaskDelegateException;

public interface ProjectTaskDelegate {

	void launchRenameTask() throws TaskDelegateException;
}
