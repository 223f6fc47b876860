package com.ptc.core.task;

import java.util.concurrent.Callable;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface TaskService {

	void runTaskInBackgroung(Callable<?> task, String queueName) throws WTException;
}
