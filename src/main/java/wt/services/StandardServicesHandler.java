package wt.services;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.ServicesHandlerIfc;

public class StandardServicesHandler implements ServicesHandlerIfc
{
	private static final Logger logger = LogR.getLogger(StandardServicesHandler.class.getName());

	public StandardServicesHandler() {
	}

	public void start() throws Exception {
		ManagerServiceFactory.getDefault().startup();
	}

	public void stop() {
		try {
			ManagerServiceFactory.getDefault().shutdown();
		}
		catch (RuntimeException e) {
			logger.error("Error while stopping services", e);
		}
	}
}
