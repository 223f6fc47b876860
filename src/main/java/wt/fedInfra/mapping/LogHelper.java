package wt.fedInfra.mapping;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public class LogHelper {

	private static final Logger LOGGER = LogR.getLogger("wt.fedInfra.mapping");

	public static Logger getLogger() {
		return LOGGER;
	}
}
