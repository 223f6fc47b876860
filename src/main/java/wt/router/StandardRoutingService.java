package wt.router;

import java.io.Serializable;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;

public class StandardRoutingService extends StandardManager {

	private static final String CLASSNAME = StandardRoutingService.class.getName();
	private static final String QUEUE_NAME = "RoutingQueue";
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardRoutingService newStandardRoutingService() throws WTException {
		StandardRoutingService instance = new StandardRoutingService();
		instance.initialize();
		return instance;
	}

	@Override
	protected void performStartupProcess() throws ManagerException {
		getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {
			@Override
			public void notifyVetoableEvent(Object event) throws WTException {
				route((RoutingEvent) event);
			}
		}, RoutingEvent.generateEventKey());
	}

	private void route(RoutingEvent event) throws WTException {
		ProcessingQueue queue = QueueHelper.manager.getQueue(QUEUE_NAME);
		if (queue == null) {
			queue = QueueHelper.manager.createQueue(QUEUE_NAME);
			QueueHelper.manager.startQueue(queue);
		}
		logger.debug("routing " + event.getTargetClass() + "." + event.getTargetMethod());
		queue.addEntry(SessionHelper.manager.getPrincipal(), event.getTargetMethod(), event.getTargetClass(),
				new Class[] { Serializable.class, Serializable[].class }, new Object[] { null, event.getArgs() });
	}
}
