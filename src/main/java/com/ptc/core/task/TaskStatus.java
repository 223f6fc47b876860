package com.ptc.core.task;

public enum TaskStatus {
	DONE, DONE_WITH_ERRORS
}
