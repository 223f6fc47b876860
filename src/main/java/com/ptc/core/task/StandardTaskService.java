package com.ptc.core.task;

import java.io.Serializable;
import java.util.concurrent.Callable;

import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;

public class StandardTaskService extends StandardManager implements TaskService, Serializable {

	private static final String CLASSNAME = StandardTaskService.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardTaskService newStandardTaskService() throws WTException {
		StandardTaskService service = new StandardTaskService();
		service.initialize();
		return service;
	}

	public void runTaskInBackgroung(Callable<?> task, String queueName) throws WTException {
		ProcessingQueue queue = QueueHelper.manager.getQueue(queueName);
		if (queue == null) {
			throw new WTException("No processing queue " + queueName);
		}
		queue.addEntry(SessionHelper.manager.getPrincipal(), "runTask", CLASSNAME, new Class[] { Callable.class }, new Object[] { task });
	}

	public static void runTask(Callable<?> task) throws Exception {
		task.call();
	}
}
