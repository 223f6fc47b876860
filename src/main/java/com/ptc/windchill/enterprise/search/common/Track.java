package com.ptc.windchill.enterprise.search.common;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public final class Track {
	private static final Logger logger = LogR.getLogger(Track.class.getName());

	private Track() {
	}

	public static long getTime() {
		return System.currentTimeMillis();
	}

	public static void printTime(String label, long startTime) {
		if (logger.isDebugEnabled()) {
			logger.debug(label + ": " + (System.currentTimeMillis() - startTime) + " ms");
		}
	}
}
