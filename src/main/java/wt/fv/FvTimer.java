package wt.fv;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public class FvTimer {

	private static final Logger logger = LogR.getLogger(FvTimer.class.getName());

	private long start;

	public void startTimer() {
		start = System.currentTimeMillis();
	}

	public void endTimer(String message) {
		if (logger.isDebugEnabled())
			logger.debug(message + " : " + (System.currentTimeMillis() - start) + " ms");
	}
}
