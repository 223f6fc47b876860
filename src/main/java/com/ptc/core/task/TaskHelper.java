package com.ptc.core.task;

import wt.services.ServiceFactory;

public final class TaskHelper {

	public static final TaskService service = ServiceFactory.getService(TaskService.class);

	private TaskHelper() {
	}
}
