/*
 * Provides a JMX MBean that takes an optional comma-separated list of site names, collects the
 * matching sites, and queues a RemoveInaccessibleContentTask for them in the background. Callers
 * reach one lazily created instance through getRemoveInaccessibleContentInstance, which builds and
 * registers it once. The queue named by QUEUE_NAME is created when it is missing, and the task is
 * submitted as administrator. Notification listener calls are forwarded to a private
 * NotificationBroadcasterSupport, and getNotificationInfo advertises a single notification type.
 */
package wt.dataops.replication;

import com.ptc.core.task.TaskHelper;
import com.ptc.windchill.enterprise.replication.server.RemoveInaccessibleContentTask;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.httpgw.WTContextBeanHandler;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.LogR;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.util.WTException;
import wt.util.WTProperties;

public class RemoveInaccessibleContent extends SelfAwareMBean implements RemoveInaccessibleContentMBean, NotificationEmitter {
	private static final boolean VERBOSE;
	/**
	 * Volatile because the getter reads it without a lock, while createRemoveInaccessibleContent
	 * writes it under the class lock.
	 */
	private static volatile RemoveInaccessibleContent removeInaccessibleContent = null;
	private static ObjectName objectName = null;
	private static Logger logger = LogR.getLogger(RemoveInaccessibleContent.class.getName());
	private static final String QUEUE_NAME = "CleanUpReplicatedItemQueue";
	private final NotificationBroadcasterSupport notificationEmitter = new NotificationBroadcasterSupport();
	private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(replicationResource.class.getName());
	protected static final String[][] OBJECT_NAME_POSTFIX = {{"wt.subsystem", "Monitors"},{"wt.monitorType", "RemoveInaccessibleContent"}};
	
	static{
		try{
			// Defaults to false when the property is absent; when true, the logger is opened to
			// every level.
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.dataops.replication.RemoveInaccessibleContent.verbose", false);
			if(VERBOSE)
				logger.setLevel(Level.ALL);
		}catch(Throwable t){
			t.printStackTrace(System.err);
			// Any failure while reading properties aborts class initialization, so the class
			// cannot be used afterwards.
			throw new ExceptionInInitializerError(t);
		}
	}
	
	public RemoveInaccessibleContent(Object impl, Class interf) throws NotCompliantMBeanException {
		super(impl, interf);
	}

	public RemoveInaccessibleContent() throws NotCompliantMBeanException{
		// This is the constructor the factory uses; it binds the bean to
		// RemoveInaccessibleContentMBean as its management interface.
		super(RemoveInaccessibleContentMBean.class);
		logger.debug("\n\n\n  ________________________  Registered RemoveInaccessibleContentMBean ________________________ :\n\n\n");
	}

	public RemoveInaccessibleContent(Class interf) throws NotCompliantMBeanException{
		super(interf);
	}
	
	/**
	 * Key/value pairs handed to SelfAwareMBean for building this bean's object name.
	 */
	public String[][] getObjectNameSuffix() {
		return OBJECT_NAME_POSTFIX;
	}
	
	/**
	 * Built at class load, so RESOURCE must already be initialized above; the description text
	 * comes from bundle key "9".
	 */
	private final static MBeanNotificationInfo QUARANTINE_CONTENT_NOTIFICATION_INFO[] = {
		    new MBeanNotificationInfo(
		    new String[]{ RemoveInaccessibleContent.class.getName() },
		    Notification.class.getName(),
		    RESOURCE.getString("9"))
	};
	
	public static RemoveInaccessibleContent getRemoveInaccessibleContentInstance() throws WTException {
		logger.trace("In getFvMountValidatorInstance ");
		
		// Unlocked fast path: once the instance is published, no call takes the lock again.
		if(removeInaccessibleContent == null) {
			createRemoveInaccessibleContent();
		}
		return removeInaccessibleContent;
	}
	
	protected static synchronized void  createRemoveInaccessibleContent() throws WTException {
		logger.trace(" In createRemoveInaccessibleContent");
		// Re-checked under the lock because another thread may have created the instance after the
		// getter's null test.
		if(removeInaccessibleContent == null){
			RemoveInaccessibleContent instance;
			try {
				instance = new RemoveInaccessibleContent();
			} catch (NotCompliantMBeanException e) {
				logger.error(e.getLocalizedMessage(), e);
				throw new WTException(e);
			}
			// The field is assigned only after registration and the name lookup succeed, so other
			// threads never see an unregistered instance.
			instance.register();
			objectName = instance.getObjectName();
			logger.debug(" ObjectName " +objectName);
			removeInaccessibleContent = instance;
		}
	}

	@Override
	public void removeInaccessibleReplicatedContent(String siteString) throws WTException {
		logger.debug("removeInaccessibleReplicatedContent - SiteString : "+siteString);
		final RemoveInaccessibleContentTask task;
		// Created before the try block so that the finally clause can always destroy it.
		WTContextBeanHandler wcBeanHandler = new WTContextBeanHandler(null);
		try{
			List<Site> siteList = new ArrayList<Site>();
			logger.debug("Getting all sites...");
	        Enumeration<Site> siteEnum = InterSvrComHelper.service.getAllSites();
	        // A null or empty argument selects every known site.
	        if(siteString == null || siteString.equals("")){
	        	while(siteEnum.hasMoreElements()) {
	                Site site = (Site) siteEnum.nextElement();
	                siteList.add(site);
	            }
	        }else{
	        	// Names are not trimmed, so "A, B" matches site "A" and looks for " B"; each
	        	// comparison ignores case.
	        	String[] selectedSites = siteString.split(",");
		        // Scanning stops once one site per given name has been collected; names with no
		        // match are ignored, and an all-miss input still queues a task with an empty
		        // array.
		        while(siteEnum.hasMoreElements() && siteList.size() < selectedSites.length) {
	                Site site = (Site) siteEnum.nextElement();
	                for(int i = 0; i<selectedSites.length; i++){
	                	if(site.getName().equalsIgnoreCase(selectedSites[i])){
	                		logger.debug("Adding site - "+ selectedSites[i]);
	    	                siteList.add(site);
	    	                // Stops at the first matching name, so each enumerated site is added
	    	                // at most once.
	    	                break;
	                	}
	                }
	            }
	        }
			final Site sitesArray[] = siteList.toArray(new Site[ siteList.size()]);
			
			ProcessingQueue queue = (ProcessingQueue) QueueHelper.manager.getQueue(QUEUE_NAME, ProcessingQueue.class);
			
			if(queue == null){
				try {
					logger.debug("Creating Queue "+QUEUE_NAME +" as it is not present");
					// A creation failure is only logged, and task submission still goes ahead.
					QueueHelper.manager.createQueue(QUEUE_NAME);
				} catch (WTException e) {
					logger.error(e);
				}
			}
			logger.debug("Creating Task....");
			// sitesArray and task are final so that the anonymous Callable can capture them.
			task = new RemoveInaccessibleContentTask(sitesArray);
			logger.debug("Task creation completed");
			// Runs with administrator rights; the call returns once the task has been handed to
			// the queue, not when it finishes.
			wcBeanHandler.runOperationAsAdmin(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					TaskHelper.service.runTaskInBackgroung(task, QUEUE_NAME);
					return null;
				}
			});
		}catch(Exception e){
			// Every exception from site lookup, queue handling or submission is logged and
			// rethrown wrapped in a WTException.
			logger.error(e.getLocalizedMessage(), e);
			throw new WTException(e);
		}finally{
			wcBeanHandler.destroy();
		}
	}

	@Override
	public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
			throws ListenerNotFoundException {
		logger.debug("[Second] In removeNotificationListener with " + listener );
		notificationEmitter.removeNotificationListener(listener, filter, handback);
	}

	@Override
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
			throws IllegalArgumentException {
		logger.debug(" In addNotificationListener with " + listener);
		notificationEmitter.addNotificationListener(listener, filter, handback);
	}

	@Override
	public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
		logger.debug("[First] In removeNotificationListener with " + listener);
		notificationEmitter.removeNotificationListener(listener);
	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		// Returns the same shared array on every call.
		return QUARANTINE_CONTENT_NOTIFICATION_INFO;
	}
}
