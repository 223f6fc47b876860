package com.ptc.netmarkets.search.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public final class PerformanceDataManager {
	private static final Logger logger = LogR.getLogger(PerformanceDataManager.class.getName());
	private static final ThreadLocal<Map<String, Long>> startTimes = ThreadLocal.withInitial(HashMap::new);

	private PerformanceDataManager() {
	}

	public static void recordEvent(String event) {
		startTimes.get().put(event, Long.valueOf(System.currentTimeMillis()));
	}

	public static void recordEvent(String event, boolean end) {
		Long start = end ? startTimes.get().remove(event) : null;
		if (start == null) {
			recordEvent(event);
		} else if (logger.isDebugEnabled()) {
			logger.debug(event + ": " + (System.currentTimeMillis() - start.longValue()) + " ms");
		}
	}
}
