package com.ptc.core.task;

import java.util.concurrent.Callable;

import wt.util.WTException;

public interface TaskService {

	void runTaskInBackgroung(Callable<?> task, String queueName) throws WTException;
}
