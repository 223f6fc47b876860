/*
 * Keeps the disk free-space threshold of each file-server site in step between a master node and
 * its replica nodes. A replica asks the master over HTTP to run sendDefaultToReplica or
 * pullThresholdFromReplica, and the master then ships a method call to the replica through
 * sendToRemote. The replica handler updates its local "Remote File Server" status bean and returns
 * an ActionShippingItem naming recieveAckFromRemoteSite or recieveVaultStatsFromReplica on the
 * master, which write or remove that site's entry in the FileServersImpl threshold cache. JMX
 * notifications and the nested event classes start these exchanges, and they share the static
 * flags isSiteThresholdRW, bSaveInProgress and bUnFlipMBean plus the bean map
 * FileServersImpl.objectNameToBeanMap.
 */
package wt.fv;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.intersvrcom.StandardInterSvrComService;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.NamedThreadFactory;
import wt.jmx.core.mbeans.MBeanLoader;
import wt.jmx.core.mbeans.PropertiesMonitor;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.services.Manager;
import wt.services.ManagerServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionManager;
import wt.session.SessionServerHelper;
import wt.session.StandardSessionManager;
import wt.util.EncodingConverter;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.TransportType;
import wt.wrmf.delivery.WTDeliveryException;

/**
 * JMX listener; handleNotification is the outer class's only instance method, and every other
 * member of the outer class is static.
 */
public class MasterReplicaDataBindingController implements
        NotificationListener {

	// <editor-fold defaultstate="collapsed" desc="Static Fields">
	private static ObjectName PropertiesMonitorName = MBeanRegistry
            .createObjectName(PropertiesMonitor.OBJECT_NAME_POSTFIX);
    /**
     * Used both to spot the MBeanLoader's registration and to subscribe to its load and save
     * notifications.
     */
    private static ObjectName MBeanLoaderName = MBeanRegistry
            .createObjectName(MBeanLoader.OBJECT_NAME_POSTFIX);
    /**
     * One logger for the outer class and all nested classes, including the local classes inside
     * WrmfSupport.
     */
    private static Logger logger = LogR.getLogger(MasterReplicaDataBindingController.class
            .getName());



    /**
     * Doubles as a JMX attribute name: handleNotification compares AttributeChangeNotification
     * attribute names against this exact string.
     */
    private static String SET_REMOTE_SITE_THRESHOLD_KEY = "wt.fv.setVaultFullWarningThresholdAtMaster";
    /**
     * Value of the wt.fv.setVaultFullWarningThresholdAtMaster property (default true)
     */
    private static boolean isSiteThresholdRW;
    /**
     * Set at save start on ultra-light nodes; while true, the config-cache-inited event in
     * Listener does not contact the master.
     */
    private static boolean bSaveInProgress = false;
    /**
     * False only between a save start that swapped the replica bean for a set-threshold bean and
     * the save finish that swaps it back.
     */
    private static boolean bUnFlipMBean = true;

    /**
     * Supplies the localized text that getStatisticsForMount writes when a mount path does not
     * exist.
     */
    private static final ResourceBundle RESOURCE = ResourceBundle
            .getBundle( fvResource.class.getName() );

    static {
        // Boolean.parseBoolean gives true only for a case-insensitive "true", so any other
        // configured value turns the flag off.
        isSiteThresholdRW = Boolean.parseBoolean(MBeanUtilities.getProperties()
                .getProperty(SET_REMOTE_SITE_THRESHOLD_KEY, "true"));
    }
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="handleNotifications">
	public void handleNotification(Notification notification, Object handback) {
		// The MBean-server branch runs only on full nodes; on ultra-light nodes such a
		// notification falls through to the type checks below.
		if (notification instanceof MBeanServerNotification && !StandardInterSvrComService.ULTRA_LIGHT)
        {
            MBeanServerNotification mbsNotification =
                    (MBeanServerNotification) notification;
            // Only registrations matter; unregistration notifications are ignored.
            if (MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(mbsNotification.getType()))
            {
                // Names are compared by their string forms, so the name built in the static field
                // must match exactly as registered.
                if ((mbsNotification.getMBeanName().toString()).equals(PropertiesMonitorName.toString()))
                {
                    try
                    {
                        // No filter and no handback, so every PropertiesMonitor notification
                        // reaches this method, where only the threshold attribute change is acted
                        // on.
                        MBeanRegistry.getMBeanServer().addNotificationListener(PropertiesMonitorName, this, null, null);
                    }
                    catch (InstanceNotFoundException e)
                    {
                        logger.error( "PropertiesMonitor instance not found while adding MasterReplicaDataBindingController as listener", e);
                    }
                }
                else if ( (mbsNotification.getMBeanName().toString()).equals( MBeanLoaderName.toString() ) && !StandardInterSvrComService.ULTRA_LIGHT)
                {
                    try
                    {
                        // After this subscription the MBeanLoader's load-finished and save
                        // started/finished notifications arrive here.
                        MBeanRegistry.getMBeanServer().addNotificationListener(MBeanLoaderName, this, null, null);
                    }
                    catch (InstanceNotFoundException e)
                    {
                        logger.error( "PropertiesMonitor instance not found while adding MasterReplicaDataBindingController as listener",e);
                    }
                }
            }
        }
		else if (notification.getType().equals(MBeanLoader.LOAD_FINISHED_NOTIF_TYPE))
		{
            try
			{
				// Once loading finishes, the listener leaves the server delegate, so MBeans
				// registered later no longer trigger subscription; both subscriptions must
				// therefore happen before loading ends.
				MBeanRegistry.getMBeanServer().removeNotificationListener(MBeanRegistry.MBEAN_SERVER_DELEGATE_OBJECTNAME, this, null, null);
			}
			catch (ListenerNotFoundException e)
			{
				logger.error("MasterReplicaDataBindingController not found", e);
			}
            catch (InstanceNotFoundException e)
            {
                logger.error( "PropertiesMonitor instance not found while adding MasterReplicaDataBindingController as listener", e);
            }
        }
		else if (notification instanceof AttributeChangeNotification
				&& !StandardInterSvrComService.ULTRA_LIGHT)
		{
            AttributeChangeNotification acn = (AttributeChangeNotification) notification;
			// Any other property change is ignored.
			if (acn.getAttributeName().equals( SET_REMOTE_SITE_THRESHOLD_KEY ))
			{
				boolean bNewValue = Boolean.parseBoolean(acn.getNewValue().toString());
				// No work when the value has not changed.
				if (bNewValue != isSiteThresholdRW)
				{
					isSiteThresholdRW = bNewValue;
                    // A FileServersImpl whose master data is not yet initialized is left alone; an
                    // initialized one is deregistered and destroyed before the instance is
                    // requested again, so the new isSiteThresholdRW value is already set when that
                    // request is made.
                    FileServersImpl fs = getFileServersImplInstance();
                    if (fs != null && fs.isMasterDataInited())
                    {
                        fs.deregister();
                        fs.destroy();
                        fs = getFileServersImplInstance();
                    }
				}
			}
		}
		else if (notification.getType().equals( MBeanLoader.SAVE_STARTED_NOTIF_TYPE ))
        {
            // Only ultra-light (replica) nodes act on save start.
            if (StandardInterSvrComService.ULTRA_LIGHT)
            {
                // Set before the type check, and cleared only in the save-finished branch guarded
                // by bUnFlipMBean.
                bSaveInProgress = true;
                // "Remote File Server" is the key under which a replica keeps its own site status
                // bean.
                AbstractSiteStatusImpl siteStatus = FileServersImpl.objectNameToBeanMap.get("Remote File Server");
                if (siteStatus instanceof SiteStatusImpl)
                {
                    bUnFlipMBean = false;
                    // The threshold and bUseDefault are read before the old bean is destroyed so
                    // they can be copied onto the replacement.
                    float threshold = siteStatus.getSiteLevelThreshold();
                    boolean bUseDefault = ((SiteStatusImpl) siteStatus).bUseDefault;
                    siteStatus.deregister();
                    siteStatus.destroy();
                    try
                    {
                        // The lines that follow cast the result to SiteStatusImplSetThreshold, so
                        // they rely on a false first argument producing that bean kind.
                        siteStatus = AbstractSiteStatusImpl.getNewRegisteredInstance(false, threshold);
                    }
                    catch (WTException e)
                    {
                        logger.error(e.getLocalizedMessage(), e);
                    }
                    ( ( SiteStatusImplSetThreshold ) siteStatus ).fThresholdToSave = threshold;
                    ( (SiteStatusImplSetThreshold) siteStatus ).bUseDefault = bUseDefault;
                }
            }
        }
		else if (notification.getType().equals( MBeanLoader.SAVE_FINISHED_NOTIF_TYPE ))
        {
            // Ultra-light nodes undo the bean swap; full nodes let FileServersImpl cache the site
            // thresholds as saved.
            if (StandardInterSvrComService.ULTRA_LIGHT)
            {
                AbstractSiteStatusImpl status = FileServersImpl.objectNameToBeanMap.get("Remote File Server");
                // Read before any swap so the value survives recreating the bean and can be cached
                // below.
                float threshold = status.getSiteLevelThreshold();

                // Only a save start that swapped the bean leaves this false.
                if (!bUnFlipMBean)
                {
                    ((SiteStatusImplSetThreshold) status).fThresholdToSave = - 1;
                    // The -1 written on the line above resets the pending save value before the
                    // bean is deregistered and destroyed.
                    if (status instanceof SiteStatusImplSetThreshold)
                    {
                        status.deregister();
                        status.destroy();
                        try
                        {
                            // A true first argument recreates the read-write kind, which later
                            // code casts to SiteStatusImpl, carrying over the same threshold.
                            status = AbstractSiteStatusImpl.getNewRegisteredInstance( true, threshold );
                        }
                        catch (WTException e)
                        {
                            logger.error(e.getLocalizedMessage(), e);
                        }
                    }
                    // Resetting both flags lets the next save cycle swap again.
                    bUnFlipMBean = true;
                    bSaveInProgress = false;
                }
                // Stored on every ultra-light save finish, whether or not a swap took place.
                AbstractSiteStatusImpl.cacheSiteThresholdUntilSave = threshold;

            }
            else
                FileServersImpl.setSiteLevelThresholdsCacheOnSave();
        }
	}// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Multicasting over wrmf">

    protected static class WrmfSupport
	{
		/**
		 * Calls className.methodName on each site in ipMap (site name to URL), looking up argument
		 * types and values by the same site name. It returns site name mapped to a plain Object on
		 * success or to the WTException on failure. Before sending, the last slot of each site's
		 * argument array is overwritten in place with isSiteThresholdRW, so callers must reserve
		 * that slot. An empty ipMap reaches the pool constructor with size 0, which
		 * ThreadPoolExecutor rejects with IllegalArgumentException.
		 */
		public static Map<String, Object> multiCastDataToRemoteSites(
		final Map<String, String> ipMap, final String className,
		final String methodName, final Map<String, String[]> argTypes,
		final Map<String, Serializable[]> args)
		{

			// Wraps one sendToRemote call so it can run as a FutureTask; its result is a one-entry
			// map keyed by site name.
			final class MultiCastImpl implements
			Callable<Map<String, Object>>
			{
				String siteUrl;
				String siteName;
				String className;
				String methodName;
				String[] argTypes;
				Serializable[] theArgs;

				public MultiCastImpl(String sitename, String value, String className, String methodName, String[] argTypes, Serializable[] args)
				{
					siteUrl = value;
					siteName = sitename;
					this.className = className;
					this.methodName = methodName;
					this.argTypes = argTypes;
					this.theArgs = args;

				}

            private MultiCastImpl() {
            }

            /**
             * Only WTException is turned into a result entry; any other exception escapes into the
             * FutureTask and ends up as an ExecutionException in the caller.
             */
            public Map<String, Object> call() {

					Map<String,Object> status = new HashMap<String,Object> (1);
					try
					{
						WrmfSupport.sendToRemote(siteUrl, className, methodName, argTypes, theArgs);
						// The success marker is a bare Object, so callers tell failure apart by
						// checking whether the value is a Throwable.
						status.put(siteName, new Object());

					}
					catch(WTException e)
					{
						status.put(siteName,e);
					}
					return status;
				}
			}

			Map<String,Object> retMap = new HashMap<String,Object> ();
			Iterator<Map.Entry<String,String>> iterator = ipMap.entrySet().iterator();

			// A single site is handled on the calling thread without building a pool.
			if(ipMap.size() == 1)
			{
				Map.Entry<String, String> entry = iterator.next();
				Serializable[] localArgs = args.get(entry.getKey());
                localArgs[localArgs.length - 1] = new java.lang.Boolean(isSiteThresholdRW);
				retMap = (new MultiCastImpl(entry.getKey(), entry.getValue(), className, methodName,argTypes.get(entry.getKey()),localArgs)).call();
				return retMap;
			}


			List<FutureTask<Map<String, Object>>> taskList =
			new ArrayList<FutureTask<Map<String, Object>>>(ipMap.size());
			// Core and maximum size both equal the site count, so each task gets its own thread at
			// once; idle threads may time out after 15 seconds.
			ThreadPoolExecutor threadPooler =
			new ThreadPoolExecutor(ipMap.size(), ipMap.size(), 15, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(),
					new NamedThreadFactory(MultiCastImpl.class.getName() + "multiCastImpl", true));

			while(iterator.hasNext())
			{
				Map.Entry<String, String> entry = iterator.next();
				Serializable[] localArgs = args.get(entry.getKey());
                localArgs[localArgs.length - 1] = new Boolean(isSiteThresholdRW);
				MultiCastImpl impl = new MultiCastImpl(entry.getKey(), entry.getValue(), className, methodName,argTypes.get(entry.getKey()),localArgs);
				taskList.add(new FutureTask<Map<String, Object>>(impl));
			}
			for(FutureTask<Map<String, Object>> thread : taskList)
			{
				threadPooler.execute(thread);
			}
			// shutdown stops new submissions but lets the queued tasks finish, so the pool's
			// threads end when the sends are done.
			threadPooler.shutdown();
			// No code here cancels a task, and get() has no timeout, so the method waits for every
			// site. Interrupted or failed tasks are skipped, leaving those sites out of the result
			// map.
			for(FutureTask<Map<String, Object>> thread : taskList)
			{
				if(!thread.isCancelled())
				{
					try
					{
						Map<String, Object> retStatus = thread.get();
						retMap.putAll(retStatus);
					}
					catch (InterruptedException e)
					{

					}
					catch (ExecutionException e)
					{

					}

				}
			}
			return retMap;
		}
		
		/**
		 * Starts one unpooled thread per site name found in objectNameToBeanMap and returns
		 * without waiting; names without a bean are skipped. Per-site failures are logged inside
		 * the thread.
		 */
		public static void broadcastDefaultThresholdToRemoteSites(ArrayList<String> siteNameList, float defaultThreshold) throws WTException
        {
            Iterator<String> iterator = siteNameList.iterator();

            while (iterator.hasNext())
            {
                String siteName = iterator.next();
                AbstractSiteStatusImpl impl = FileServersImpl.objectNameToBeanMap.get( siteName );
                if (impl != null)
                {
                    String siteUrl = impl.getSiteUrl();
					final class DefaultThresholdBroadcaster implements Runnable
					{
						private float defaultThreshold;
						private String siteName;
						private String siteUrl;

                        /**
                         * The Float argument is unboxed into the float field, so a null value
                         * fails here with NullPointerException.
                         */
                        public DefaultThresholdBroadcaster(Float defaultThreshold, String siteName, String siteUrl)
						{
							this.defaultThreshold = defaultThreshold;
							this.siteName = siteName;
							this.siteUrl  = siteUrl;
						}
						
						public void run()
						{
							try
							{
                                // The same value goes in as both site and default threshold with
                                // useDefault true, telling the replica to inherit the master
                                // default.
                                sendDefaultPerReplica(defaultThreshold, defaultThreshold, siteName, siteUrl, true);
							}
							catch (WTException e)
							{
								logger.error("Error occurred broadcasting default threshold to site:" +
										siteName + "(" + siteUrl + ")" + e.getLocalizedMessage(), e);
							}
						}
					}

                    Thread broadCastThread = new Thread(new DefaultThresholdBroadcaster( defaultThreshold, siteName, siteUrl));
                    broadCastThread.start();
				}
			}

		}


		/**
		 * Builds siteUrl + "/" + class + "/" + method + "?" + query and issues the request. Only
		 * the response code is checked and no body is read. Every failure, including a non-200
		 * code, leaves as a RuntimeException wrapping the cause, so callers see an unchecked
		 * exception.
		 */
		public static void requestMasterToInvoke(String siteUrl, String classOnMaster, String methodOnMaster, String query)
		{
			String urlstring = siteUrl + "/" + classOnMaster +
			"/" + methodOnMaster  + "?" + query;
			try
			{
				URL url = new URL(urlstring);
				HttpURLConnection httpCon = null;
				httpCon = (HttpURLConnection) url.openConnection();
				httpCon.setDoOutput(true);
				// 2 * 60000 ms = 120 seconds, and it limits only connection setup.
				httpCon.setConnectTimeout( 2 * 60000 );
				httpCon.connect();

				// getResponseCode sends the request and waits for the status line.
				int respCode = httpCon.getResponseCode();
				if (respCode != HttpURLConnection.HTTP_OK)
				{
					logger.warn("Problem connecting to master site located at " + url.toString());
					logger.warn("Response code = " + respCode);

					httpCon.disconnect();

					// Caught by the WTException handler below, logged again and rethrown wrapped
					// in a RuntimeException.
					throw new WTException("Problem connecting to master site located at " + url.toString() + ";Response code = " + respCode );
				}
				// HTTP_OK only means the master accepted the request; the threshold itself arrives
				// later as a separate remote call to this node.
				logger.info("Response code was HTTP_OK, request for configuration "  +
				"information was successfully posted.");
				logger.info("If no response is received, verify the following");
				logger.info("1. The property wt.fv.replica.mysite matches the site name in the vault configuration screen");
				logger.info("2. Verify that the url specified by wt.httpgw.url.anonymous does in fact allow anonymous access");
				logger.info("3. Verify that entry wt.intersvrcom.masterSite is correct");
				logger.info("");
				httpCon.disconnect();

			}
			catch (MalformedURLException e)
			{
				logger.error("Problem connecting to host. Message:["+ e.toString() + "]",e);
				throw new RuntimeException(e);
			}
			catch (SocketTimeoutException e)
			{
				logger.error("Timeout occurred establishing a connection with master. Message:[" +
						e.toString() + "]",e);
				throw new RuntimeException(e);
			}
			catch (IOException e)
			{
				logger.error("Problem connecting to host. Message:["+ e.toString() + "]",e);
				throw new RuntimeException(e);
			}
			catch (WTException e)
			{
				logger.error("Problem occurred while invoking master to recieve threshold . Message:["+ e.toString() + "]",e);
				throw new RuntimeException(e);
			}
			catch (Exception e)
			{
				logger.error("Problem occurred while invoking master to recieve threshold . Message:["+ e.toString() + "]",e);
				throw new RuntimeException(e);
			}


		}

		/**
		 * Runs the shipment as administrator with access enforcement off. A MethodContext is
		 * created only when the thread has none, and only that created context is unregistered in
		 * finally. The previous session context and enforcement state are restored whether or not
		 * the send succeeds.
		 */
		public static void sendToRemote(String siteUrl,String className, String functionCall,String[] argTypes,Serializable[] args)
		throws WTException
		{
			MethodContext context = MethodContext.getContext( Thread.currentThread() );
			StandardSessionManager sessionMgr = getSessionManager();
			boolean bUnregisterContext = ((context == null ? true : false));
			if ( bUnregisterContext )
			{
				context = new MethodContext( null, null );
			}
			// Ensures the context has a session context before SessionContext.newContext swaps it.
			if ( context.getSessionContext() == null )
			{
				context.setSessionContext( new SessionContext() );
			}
			// newContext returns the context that was current, which finally puts back with
			// setContext.
			SessionContext previousSessionContext = SessionContext.newContext();
			// Administrator is set after the fresh session context exists, so the elevated
			// identity does not leak into the caller's context.
			sessionMgr.setAdministrator();
			// The returned earlier state is what finally restores.
			boolean bOldState = SessionServerHelper.manager.setAccessEnforced(false);
			sessionMgr.setAccessEnforced(false);
			try
			{
				MethodInvocationDesc mid =  MethodInvocationDesc.newMethodInvocationDesc();
				mid.setTargetClass(className);
				mid.setTargetMethod(functionCall);
				mid.setArgTypes(argTypes);
				mid.setArgs(args);

				ActionShippingItem asi = ShippingHelper.service.
                createActionShippingItem();
				asi.setDesc(mid);
				// The invocation is shipped over the "HttpPipe" transport.
				String transportType = "HttpPipe";
				TransportType tt = new TransportType();
				tt.setTransportType(transportType);
				SiteAddress sa = SiteAddress.newSiteAddress();
				sa.setAddress(siteUrl);
				// Sent immediately rather than queued; a WTException raised here is logged with
				// the site URL and rethrown as is.
				ShippingHelper.service.sendImmediateItem(asi, sa, tt);
			}
			catch(WTPropertyVetoException e)
			{
				logger.error(e.getLocalizedMessage(), e);
				throw new WTException(e);
			}
			catch(WTDeliveryException e)
			{
				logger.error(e.getLocalizedMessage(), e);
				throw new WTException(e);
			}
			catch(WTException e)
			{
				logger.error("Site Level Threshold could not be set on replica site: [" + siteUrl + "]",e);
				throw e;
			}
			catch (Exception e)
			{
				logger.error(e.getLocalizedMessage(), e);
				throw new WTException(e);
			}
			finally
			{
				// Restores enforcement before switching back the session context, while the
				// administrator context is still current.
				SessionServerHelper.manager.setAccessEnforced(bOldState);
				SessionContext.setContext(previousSessionContext);
				if ( bUnregisterContext )
				{
					context.unregister();
				}
			}

		}

		/**
		 * Sends nothing itself: it builds and returns an ActionShippingItem whose description
		 * names className.methodName with the given argument types and values. Replica handlers
		 * return this item as their result. A veto exception is wrapped once in the inner catch
		 * and again in the outer one.
		 */
		public static ActionShippingItem
        sendBackToMaster(String[] argTypes, Serializable[] args, String className,String methodName) throws WTException
		{
			// Created outside the try, so a failure here propagates without the error logging
			// below.
			ActionShippingItem asi = ShippingHelper.service.createActionShippingItem();
			try
			{

				logger.debug("Sending back the Ack to Master site ");
				try
				{

					MethodInvocationDesc mid =  MethodInvocationDesc.newMethodInvocationDesc();
					mid.setTargetClass(className);
					mid.setTargetMethod(methodName);
					mid.setArgTypes(argTypes);
					mid.setArgs(args);
					asi.setDesc(mid);

					logger.debug("Successfully notified master site of operation status.");
					return asi;

				}
				catch (WTPropertyVetoException e)
				{
					logger.error(e.getLocalizedMessage(), e);
					throw new WTException(e);
				}
			}
			catch (WTException e)
			{
				logger.error("ERROR while sending back ack to master site: [" + e.toString() +"]",e);
				throw new WTException(e);
			}
			catch (Exception e)
			{
				logger.error("ERROR while sending back ack to master site: [" + e.toString() +"]",e);
				throw new WTException(e);
			}
		}

	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Master Replica Data Binding Code">
	private static void requestMasterToSendDefault(String MasterUrl, String remoteUrl, String siteName) throws Exception
	{
		// Query is replicaUrl=<remoteUrl>&siteName=<escaped name>; only the site name is escaped,
		// and sendDefaultToReplica reads only siteName, taking the replica URL from the registered
		// bean.
		WrmfSupport.requestMasterToInvoke(MasterUrl, MasterReplicaDataBindingController.class.getName(),
                "sendDefaultToReplica","replicaUrl=" + remoteUrl + "&" +
				"siteName" + "=" + (EncodingConverter.escape(siteName)));
	}

	/**
	 * This method should be called by a replica on the master to which it's connected, and will force the master
	 * to send back to it it's default threshold
	 * @param hreq
	 * @param hres
	 * @throws WTException
	 */
    public static void sendDefaultToReplica(HTTPRequest hreq, HTTPResponse hres) throws WTException
	{

		// Looks up the caller's site bean by name; if it is missing, the site tree is refreshed
		// once and the lookup retried. If it is still missing, the response becomes 204 and a
		// WTException is thrown. Otherwise the replica receives the site's threshold, the master
		// default, and useDefault true unless the site has an explicit cached threshold.
		String replicaUrl = null;
		String siteName = null;
		Object replicaSiteStatus = null;
		Object masterSiteStatus = null;
		Map m = hreq.getParameterMap();

		// Takes the first siteName value; a request without that parameter fails with
		// NullPointerException here.
		siteName = ((String[]) m.get("siteName"))[0];
		AbstractSiteStatusImpl masterStatus = null;
		if ( FileServersImpl.objectNameToBeanMap != null )
		{
			masterStatus = FileServersImpl.objectNameToBeanMap.get(siteName);
		}

		if ( masterStatus == null )
		{
			// getFileServersImplInstance returns null on ultra-light nodes, so this path needs a
			// full node.
			getFileServersImplInstance().addOrUpdateSiteNode(false, isSiteThresholdRW);
			masterStatus = FileServersImpl.objectNameToBeanMap.get(siteName);
			if(masterStatus == null)
			{
				hres.setStatus(HttpServletResponse.SC_NO_CONTENT);
                throw new WTException( "No site with this name registered with this master" );
			}
		}

		replicaUrl = masterStatus.getSiteUrl();
		float mountThreshold = 0;
		boolean useDefault = true;
		// An explicit cache entry means the site has its own threshold: for example an entry of 20
		// gives useDefault false, no entry gives true.
		if(getFileServersImplInstance().getSiteLevelThresholds().containsKey(siteName))
		{
			useDefault = false;
		}

        // Site threshold comes from the site bean, default from FileServersImpl's minimum
        // free-space percentage.
        sendDefaultPerReplica(masterStatus.getSiteLevelThreshold(), getFileServersImplInstance().getMinDiskFreeSpacePercentage_Threshold(), siteName, replicaUrl, useDefault);
	}

    /**
     * Ships recieveDefaultThresholdFromMaster with arguments in the order site threshold, default
     * threshold, isSiteThresholdRW, useDefault; the type-name array must match that method's
     * parameter list of Float, Float, Boolean, Boolean.
     */
    private static void sendDefaultPerReplica(float siteThreshold, float defaultThreshold, String siteName, String replicaUrl, boolean useDefault) throws WTException
    {
        WrmfSupport.sendToRemote(replicaUrl, MasterReplicaDataBindingController.class.getName(),
                "recieveDefaultThresholdFromMaster",
        new String[]{Float.class.getName(),Float.class.getName(), Boolean.class.getName(), Boolean.class.getName()},
                new Serializable[] { new Float( siteThreshold ), new Float(defaultThreshold), new java.lang.Boolean(isSiteThresholdRW), new java.lang.Boolean(useDefault) } );
    }

	/**
	 * Runs on the replica and picks one of four cases in order. If the master is read-write and
	 * the local bean is the set-threshold kind, it is replaced by a read-write bean at
	 * siteThreshold, acked with persist false. Else a set-threshold bean marked as using the
	 * default takes defaultThreshold, acked with persist and useDefault true. Else a set-threshold
	 * bean takes siteThreshold, acked with persist true. Else the read-write bean takes the
	 * default, acked with persist false. Example: bRW false, default-flagged set-threshold bean,
	 * thresholds 20 and 10: it applies 10 and acks (name, 10, true, true), so the master drops its
	 * explicit entry.
	 */
	public static ActionShippingItem
	recieveDefaultThresholdFromMaster(Float siteThreshold, Float defaultThreshold, Boolean bRW, Boolean bUseDefault) throws WTException,
	Exception
    {
		ActionShippingItem asi = null;
		AbstractSiteStatusImpl status = FileServersImpl.objectNameToBeanMap
                .get( "Remote File Server" );
		// A null bRW fails here when unboxed.
		if(bRW && (status instanceof SiteStatusImplSetThreshold))
		{

			status.deregister();
			status.destroy();
			status = null;
			status = AbstractSiteStatusImpl.getNewRegisteredInstance(true, siteThreshold);
			((SiteStatusImpl)status).bUseDefault = bUseDefault;
			asi = sendBackAckToMasterSite(status.getSiteName(), siteThreshold, false, false);
		}
		else
			if(status instanceof SiteStatusImplSetThreshold && ((SiteStatusImplSetThreshold)status).getUseDefault())
			{
				// Kept so the catch below can restore it.
				float prevThreshold = status.getSiteLevelThreshold();
				status.setSiteLevelThresholdFromParentNode(defaultThreshold);
				((SiteStatusImplSetThreshold)status).bUseDefault = true;
				try
				{
					asi = sendBackAckToMasterSite(status.getSiteName(),
					status.getSiteLevelThreshold(), true, true);
				}
				catch(Exception e)
				{
					// Assigns the field directly, then pushes the restored value to child nodes
					// before clearing the default flag and rethrowing.
					status.siteLevelThreshold = prevThreshold;
					//revert to the previous threshold and send that to our children
					status.propogateSiteThresholdDownTheTree();
					((SiteStatusImplSetThreshold)status).bUseDefault = false;
					throw e;
				}
			}
			else
				if(status instanceof SiteStatusImplSetThreshold)
				{
					// A set-threshold bean with its own value adopts the master's stored site
					// value and asks the master to persist it as explicit.
					status.setSiteLevelThresholdFromParentNode(siteThreshold);
					asi = sendBackAckToMasterSite(status.getSiteName(), status.getSiteLevelThreshold(), true, false);
				}
				else
				{
					// Read-write bean: adopts the master default and reports it with persist
					// false, so the master stores nothing.
					status.setSiteLevelThresholdFromParentNode(defaultThreshold);
					((SiteStatusImpl)status).bUseDefault = true;
					asi = sendBackAckToMasterSite(status.getSiteName(), defaultThreshold, false, false);
				}

				return asi;
	}



    /**
	 * This method is intended to be invoked by a replica site and upon
	 * completion ask the replica to pull its local threshold up to the master
	 * @param MasterUrl
	 * @param remoteUrl
	 * @param siteName
	 */
	private static void requestMasterToRecieveThreshold(String MasterUrl, String remoteUrl, String siteName)
	{
		// Same query shape as requestMasterToSendDefault, but the master runs
		// pullThresholdFromReplica.
		WrmfSupport.requestMasterToInvoke(MasterUrl, MasterReplicaDataBindingController.class.getName(),
                "pullThresholdFromReplica","replicaUrl=" + remoteUrl + "&" +
				"siteName" + "=" + (EncodingConverter.escape(siteName)));
	}

	/**
	 * This method is intended to be invoked by a replica site and upon completion
	 * ask the replica site to pass it's local threshold up to the master
	 * @param hreq
	 * @param hres
	 * @throws WTException
	 */
	public static void pullThresholdFromReplica(HTTPRequest hreq, HTTPResponse hres) throws WTException
	{
		//context to execute code as an administrator
		String replicaUrl = null;
		// Runs on the master with the same lookup, retry and 204 handling as sendDefaultToReplica,
		// inside an administrator context that finally restores. It ships the master's stored
		// threshold for the site plus isSiteThresholdRW to getSiteLevelThresholdFromReplica on the
		// replica.
		String siteName = null;
		MethodContext context = MethodContext.getContext( Thread.currentThread() );
		StandardSessionManager sessionMgr = getSessionManager();
		boolean bUnregisterContext = ((context == null ? true : false));
		if ( bUnregisterContext )
		{
			context = new MethodContext( null, null );
		}
		if ( context.getSessionContext() == null )
		{
			context.setSessionContext( new SessionContext() );
		}
		SessionContext previousSessionContext = SessionContext.newContext();
		sessionMgr.setAdministrator();
		// The enforcement state here is read and restored through sessionMgr, while sendToRemote
		// goes through SessionServerHelper.manager.
		boolean bOldState = sessionMgr.setAccessEnforced(false);

		try
		{
			Map m = hreq.getParameterMap();
			// A request without a siteName parameter fails here with NullPointerException.
			siteName = ((String[]) m.get("siteName"))[0];
			AbstractSiteStatusImpl masterStatus = null;
			if ( FileServersImpl.objectNameToBeanMap != null )
			{
				masterStatus = FileServersImpl.objectNameToBeanMap.get(siteName);
			}

			if ( masterStatus == null )
			{
				getFileServersImplInstance().addOrUpdateSiteNode(false, isSiteThresholdRW);
				masterStatus = FileServersImpl.objectNameToBeanMap.get(siteName);
				if(masterStatus == null)
				{
					hres.setStatus(HttpServletResponse.SC_NO_CONTENT);
                    throw new WTException( "No site with this name registered with this master" );
				}
			}
			replicaUrl = masterStatus.getSiteUrl();
			WrmfSupport.sendToRemote(replicaUrl, MasterReplicaDataBindingController.class.getName(),
                    "getSiteLevelThresholdFromReplica",
            new String[]{Float.class.getName(), Boolean.class.getName() }, new Serializable[]{ new Float( masterStatus.getSiteLevelThreshold() ), new java.lang.Boolean(isSiteThresholdRW)});
		}
		finally
		{
			sessionMgr.setAccessEnforced(bOldState);
			SessionContext.setContext(previousSessionContext);
			if ( bUnregisterContext )
			{
				context.unregister();
			}
		}
	}

	/**
	 * This method is intended to be called from a replica, asking the replica
	 * to send it's local threshold up to the master.
	 * @param replicasiteThreshold
	 * @param bRW
	 * @return
	 * @throws WTException
	 */
	public static ActionShippingItem getSiteLevelThresholdFromReplica(Float replicasiteThreshold, Boolean bRW)
	throws WTException
    {
		// Runs on the replica. When the master is read-write and the local bean is the
		// set-threshold kind, the bean is replaced by a read-write one at the master's value,
		// acked with persist false. Otherwise the replica reports its own current threshold with
		// persist true and useDefault false. Example: bRW false and a local value of 15 give an
		// ack of (name, 15, true, false), so the master writes 15 into its cache.
		AbstractSiteStatusImpl status = FileServersImpl.objectNameToBeanMap
                .get( "Remote File Server" );
		ActionShippingItem asi = null;
		if(bRW && (status instanceof SiteStatusImplSetThreshold))
		{
			status.deregister();
			status.destroy();
			status = null;
			status = AbstractSiteStatusImpl.getNewRegisteredInstance(true, replicasiteThreshold);
			asi = sendBackAckToMasterSite(status.getSiteName(),replicasiteThreshold, false, false );

		}
		else
		{
			asi = sendBackAckToMasterSite(status.getSiteName(), status.getSiteLevelThreshold(), true, false );
		}
		return asi;
	}

	/**
	 * This method is again used to set a site level thresholds from a master onto
	 * it's replica sites. This method should be used from a master site, and will invoke
	 * a callback at the replica to set their site level thresholds to what is specified by
	 * the master. Not the other way around.
	 * @param replicaURL
	 * @param threshold
	 * @throws WTException
	 */
	private static void pushSiteLevelThresholdToReplica(String replicaURL,
            float threshold, boolean bUseDefault) throws WTException
    {

        // Unlike the other master-to-replica calls, this one does not carry isSiteThresholdRW.
        WrmfSupport.sendToRemote(replicaURL, MasterReplicaDataBindingController.class.getName(),
        "recieveSiteLevelThresholdFromMaster",
        new String[]{Float.class.getName(), Boolean.class.getName()},
        new Serializable[]{ new Float(threshold), new java.lang.Boolean(bUseDefault)});
    }

	/**
	 * This method is used to set a site level threshold at a replica site
	 * @param siteLevelThreshold
	 * @param bUseDefault
	 * @throws WTException
	 */
	public static ActionShippingItem recieveSiteLevelThresholdFromMaster(Float siteLevelThreshold, Boolean bUseDefault) throws WTException
    {
		// A set-threshold bean is replaced by a read-write one at the master's value; a read-write
		// bean is updated in place. The ack uses persist false, so the master's handler only logs
		// it. Any failure, including a missing bean, is rethrown as a WTException.
		AbstractSiteStatusImpl status = FileServersImpl.objectNameToBeanMap
                .get( "Remote File Server" );
		ActionShippingItem asi = null;
		try
		{

		if(status instanceof SiteStatusImplSetThreshold)
		{
			status.deregister();
			status.destroy();
			status = null;
			status = AbstractSiteStatusImpl.getNewRegisteredInstance(true, siteLevelThreshold);
		}
		else
		{
			status.setSiteLevelThresholdFromParentNode(siteLevelThreshold);
		}

		((SiteStatusImpl)status).bUseDefault = bUseDefault;
		asi = sendBackAckToMasterSite(status.getSiteName(), siteLevelThreshold, false, bUseDefault );

		}
		catch(Exception e)
		{
			throw new WTException( e );
		}
		return asi;
	}

	/**
	 * Builds the acknowledgement item a replica site returns to its master.
	 * @param siteName
	 * @param siteLevelThreshold
	 * @param persist
	 * @param bUseDefault
	 * @throws WTException
	 */

	private static ActionShippingItem
	sendBackAckToMasterSite(String siteName, Float siteLevelThreshold, boolean persist, boolean bUseDefault)
        throws WTException
    {
		// These type names must line up with recieveAckFromRemoteSite's parameters of String,
		// Float, Boolean, Boolean.
		String[] argTypes = {String.class.getName(),
				Float.class.getName(), Boolean.class.getName(), Boolean.class.getName()};
		Serializable[] args = {siteName, siteLevelThreshold, new Boolean(persist), new Boolean( bUseDefault )};
        return WrmfSupport.sendBackToMaster( argTypes, args, MasterReplicaDataBindingController.class
                .getName(), "recieveAckFromRemoteSite" );
	}

	/**
	 * Runs on the master; being static synchronized, it is serialized with
	 * recieveVaultStatsFromReplica. With persist true, it applies the threshold to the site bean
	 * and then removes the site's explicit cache entry when bUseDefault is true, or writes it
	 * otherwise. Example: ("site", 25, true, false) sets 25 and stores 25 as explicit. An unknown
	 * site name fails with NullPointerException.
	 */
	public static synchronized void recieveAckFromRemoteSite(String siteName, Float siteLevelThreshold, Boolean persist, Boolean bUseDefault)
	throws WTException
    {
		logger.info("Successfully recieved site level threshold acknowledgement from replica site:" + siteName);
		if(persist)
		{
			AbstractSiteStatusImpl siteStatus = FileServersImpl.objectNameToBeanMap.get( siteName );
			if(bUseDefault)
			{
				siteStatus.setSiteLevelThresholdFromParentNode(siteLevelThreshold);
				removeSiteLevelThreshold( siteStatus.getSiteName() );
			}
			else
			{
				siteStatus.setSiteLevelThresholdFromParentNode(siteLevelThreshold);
				writeSiteLevelThreshold( siteStatus.getSiteName(), siteLevelThreshold );
			}
		}
	}

    /**
     * Returns null on ultra-light nodes or when FileServersImpl cannot be obtained (logged), so
     * callers that dereference the result need a full node.
     */
    private static FileServersImpl getFileServersImplInstance()
    {
        if (StandardInterSvrComService.ULTRA_LIGHT)
            return null;
        try
        {
            return FileServersImpl.getInstance();
        }
        catch (WTException e)
        {
            logger.error("FileServerImpl instance not found", e);
            return null;
		}
    }

    /**
     * Runs on the master. It stamps the master default threshold onto each vault record, then
     * ships getDiskStatisticsFromRemote to the replica. Both maps are cast to HashMap for the
     * shipment, so other Map types fail with ClassCastException.
     */
    public static void getMountStatisticsFromRemote(Map<String, VaultStatusData> hmVaultMountStatisticsOnRemotecm, float siteLevelThreshold, Map<String, String> vaultPaths, String siteName, String replicaUrl, boolean bUseDefault) throws WTException
	{
		for(VaultStatusData vaultStats : hmVaultMountStatisticsOnRemotecm.values())
		{
            vaultStats.setDefaultThreshold(getFileServersImplInstance().getMinDiskFreeSpacePercentage_Threshold());
		}
		WrmfSupport
		.sendToRemote( replicaUrl,
		MasterReplicaDataBindingController.class.getName(),
                "getDiskStatisticsFromRemote",
        new String[] {HashMap.class.getName(),HashMap.class.getName(),  Float.class.getName(), String.class.getName(), Boolean.class.getName(), Boolean.class.getName()},
                new Serializable[] {(HashMap)hmVaultMountStatisticsOnRemotecm, (HashMap)vaultPaths, new Float(siteLevelThreshold), siteName, new Boolean(isSiteThresholdRW), new Boolean(bUseDefault) });

	}

    /**
     * Runs on the replica. For each vault it reconciles the local bean kind with bRW and records
     * the threshold and default flag on the record. When the vault has a known path it adds mount
     * statistics, then returns an item asking the master to run recieveVaultStatsFromReplica. The
     * bean may be replaced on the first iteration, so later vaults see the new kind. In the bRW
     * branches the record's threshold and default flag stay as received. An empty input yields an
     * empty result map.
     */
    public static ActionShippingItem getDiskStatisticsFromRemote(HashMap<String, VaultStatusData> hmVaultMountStatisticsOnRemote,  HashMap<String, String> hmVaultPaths, Float threshold, String siteName, Boolean bRW, Boolean bUseDefault) throws WTException
    {
        Iterator<String> iterator = hmVaultMountStatisticsOnRemote.keySet().iterator();
        HashMap<String, VaultStatusData> resultMap = new HashMap<String, VaultStatusData>();
        AbstractSiteStatusImpl status = FileServersImpl.objectNameToBeanMap.get("Remote File Server");
        while ( iterator.hasNext() )
        {
            VaultStatusData vaultStats = hmVaultMountStatisticsOnRemote.get(iterator.next());
            String sMountPoint = hmVaultPaths.get(vaultStats.getVaultName());
            // Set-threshold bean: with bRW it becomes read-write; without, its default flag
            // decides whether the record gets the bean's own value or the master default.
            if(status instanceof SiteStatusImplSetThreshold)
            {
                if(bRW)
                {
                    status.deregister();
                    status.destroy();
                    status = null;
                    // The true argument yields the read-write kind, so later vaults in this loop
                    // take the in-place bRW branch.
                    status = AbstractSiteStatusImpl.getNewRegisteredInstance(bRW, threshold);
                    ((SiteStatusImpl)status).bUseDefault = bUseDefault;
                }
                else
                {
                    boolean bDefault = ((SiteStatusImplSetThreshold) status).getUseDefault();
                    vaultStats.setBUseDefault(bDefault);
                    if(!bDefault)
                    {
                        vaultStats.setPercentageThreshold(status.getSiteLevelThreshold());
                    }
                    else
                    {
                        // Default-flagged: the bean adopts the master default stamped on the
                        // record, for example 10, and the record reports 10.
                        status.setSiteLevelThresholdFromParentNode(vaultStats.getDefaultThreshold());
                        vaultStats.setPercentageThreshold(vaultStats.getDefaultThreshold());
                    }
                }
            }
            else if(bRW)
            {
                // Read-write bean with a read-write master: updated in place.
                status.setSiteLevelThresholdFromParentNode(threshold);
                ((SiteStatusImpl)status).bUseDefault = bUseDefault;
            }
            else
            {
                // Read-write bean but master not read-write: swapped for the set-threshold kind
                // (false argument), then handled like a set-threshold bean without bRW.
                status.deregister();
                status.destroy();
                status = null;
                status = AbstractSiteStatusImpl.getNewRegisteredInstance(bRW, threshold);
                boolean bDefault = ((SiteStatusImplSetThreshold) status).getUseDefault();
                vaultStats.setBUseDefault(bDefault);
                if(!bDefault)
                {
                    vaultStats.setPercentageThreshold(status.getSiteLevelThreshold());
                }
                else
                {
                    status.setSiteLevelThresholdFromParentNode(vaultStats.getDefaultThreshold());
                    vaultStats.setPercentageThreshold(vaultStats.getDefaultThreshold());
                }
            }

            // Vaults with no mapped or empty path skip the disk measurements.
            if ( sMountPoint != null && sMountPoint.length() > 0 )
            {
                vaultStats = MasterReplicaDataBindingController.getStatisticsForMount(vaultStats, status.getSiteLevelThreshold(), sMountPoint);
            }
            resultMap.put(vaultStats.getVaultName(), vaultStats);
        }
        // The site threshold sent back is the value of the bean left after the last iteration.
        return sendDiskStatsToMaster(resultMap, siteName, status.getSiteLevelThreshold());
    }

	/**
	 * Only builds the item; the types must match recieveVaultStatsFromReplica's parameters of
	 * HashMap, String, Float.
	 */
	public static ActionShippingItem sendDiskStatsToMaster(HashMap<String, VaultStatusData> hmVaultMountStatisticsOnRemotecm, String siteName, float siteThreshold)
	throws WTException
    {
		String[] argTypes = {HashMap.class.getName(),String.class.getName(),
				Float.class.getName()};
		Serializable[] args = {hmVaultMountStatisticsOnRemotecm, siteName, new Float(siteThreshold)};
        return WrmfSupport.sendBackToMaster( argTypes, args, MasterReplicaDataBindingController.class
                .getName(), "recieveVaultStatsFromReplica" );

	}


    /**
     * Looks the site up in hmSiteNameToStatusMap rather than objectNameToBeanMap. It stores the
     * replica's vault records on the bean and, for SiteStatusImpl beans only, uses one record's
     * default flag to remove or write the site's explicit cache entry. An empty map fails at
     * next().
     */
    public static synchronized void recieveVaultStatsFromReplica( HashMap<String, VaultStatusData> hmVaultMountStatisticsOnRemote, String siteName, Float threshold )
            throws WTException
    {
        AbstractSiteStatusImpl siteStatus = FileServersImpl.hmSiteNameToStatusMap.get( siteName );
        siteStatus.hmVaultMountStatisticsOnRemote = hmVaultMountStatisticsOnRemote;

        // HashMap order is unspecified, so this is an arbitrary record; the replica gives all
        // records the same flag in its non-bRW branches.
        VaultStatusData VaultStatusData = ( VaultStatusData ) hmVaultMountStatisticsOnRemote.values().iterator().next();

        if ( siteStatus instanceof SiteStatusImpl )
        {
            if ( VaultStatusData.isBUseDefault() )
            {
                removeSiteLevelThreshold( siteName );
            }
            else
            {
                writeSiteLevelThreshold( siteName, threshold );
            }
        }
    }

    /**
     * Splits mountPath on ';' and measures each directory: usable and total space in GB of 1024^3
     * bytes, free percentage usable*100/total. Any path below threshold marks the vault. Example:
     * 50 GB usable of 200 GB is 25.0 %, below 30, so thresholdReached is set. Results go into
     * three ';'-joined strings. A path containing only ';' produces no tokens, and the trimming
     * below then throws StringIndexOutOfBoundsException.
     */
    public static VaultStatusData getStatisticsForMount( VaultStatusData vaultStats, Float threshold, String mountPath )
    {
        StringTokenizer st = new StringTokenizer( mountPath, ";" );
        String sToken = null;
        float fUsableSpace = 0;
        float fTotalSpace = 0;
        // 1024^3 = 1073741824, exactly representable as a float.
        float fSizeOfGB = 1024 * 1024 * 1024;
        float fFreeSpace = 0;
        String sMountUsableSpace = "";
        String sMountTotalSpace = "";
        String sMountFreeSpace = "";
        // Formatting follows the default locale, so the decimal separator may differ between
        // nodes.
        NumberFormat nf = NumberFormat.getInstance( Locale.getDefault() );

        while ( st.hasMoreTokens() )
        {
            sToken = st.nextToken();
            File file = new File( sToken );

            // A missing path replaces all text gathered so far with the localized message and
            // stops; flags set for earlier paths stay.
            if ( ! file.exists() )
            {
                sMountUsableSpace = RESOURCE.getString( "80" ) + ";";
                sMountTotalSpace = RESOURCE.getString( "80" )+ ";";
                sMountFreeSpace = RESOURCE.getString( "80" )+ ";";
                break;
            }

            // Reset to 2 on each pass because the percentage step below lowers it to 1.
            nf.setMaximumFractionDigits( 2 );

            fUsableSpace = file.getUsableSpace() / fSizeOfGB;
            fTotalSpace = file.getTotalSpace() / fSizeOfGB;

            fFreeSpace = fUsableSpace * 100 / fTotalSpace;
            if ( fFreeSpace < threshold.floatValue() )
            {
                vaultStats.setThresholdReached( true );
            }

            sMountUsableSpace = sMountUsableSpace + "MountPath: " + sToken
                    + " : " + nf.format( fUsableSpace ) + " GB" + ";";

            sMountTotalSpace = sMountTotalSpace + "Mount Path: " + sToken + " : "
                    + nf.format( fTotalSpace ) + " GB" + ";";

            nf.setMaximumFractionDigits( 1 );

            sMountFreeSpace = sMountFreeSpace + "Mount Path: " + sToken + " : "
                    + nf.format( fFreeSpace ) + " %" + ";";
        }

        // Drops the trailing ';' added after the last entry.
        sMountUsableSpace = sMountUsableSpace.substring( 0, sMountUsableSpace.length() - 1 );
        sMountTotalSpace = sMountTotalSpace.substring( 0, sMountTotalSpace.length() - 1 );
        sMountFreeSpace = sMountFreeSpace.substring( 0, sMountFreeSpace.length() - 1 );
        vaultStats.setUsableSpaceOnMount( sMountUsableSpace );
        getfUsableSpace( fUsableSpace );
        vaultStats.setTotalSpaceOnMount( sMountTotalSpace );
        vaultStats.setPercentageFreeSpaceOnMount( sMountFreeSpace );

        return vaultStats;
    }

    public static float getfUsableSpace( float fUsableSpace )
    {
        return fUsableSpace;
    }

    //</editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Event Registration And
	// Dispatch Code">

    protected static interface  EventGenerator {
        public void addEventListener(EventListener listener);

        public void removeEventListener(EventListener listener);

        public void removeEventListener(String className);
    }

    /**
     * Keeps at most one listener per concrete class; adding a second instance of an already
     * registered class is silently ignored.
     */
    protected static class EventGeneratorSupport implements
    EventGenerator
	{

		/**
		 * Class names guard against duplicates, and the instance set is what dispatch uses; both
		 * sets are updated together.
		 */
		Set<String> listeners = new HashSet<String>();
		Set<EventListener> evtListeners = new HashSet<EventListener>();

		public void generateEvent(Event evtObj) throws Exception
		{
			// Delegates to the shared controller, which may run listeners on pool threads.
			EventController.dispatchToListener(evtObj, this.evtListeners);
		}

		public void addEventListener(EventListener listener)
		{

			if(!this.listeners.contains(listener.getClass().getName()))
			{
				this.evtListeners.add(listener);
				listeners.add(listener.getClass().getName());
			}
		}

		public void removeEventListener(EventListener listener)
		{

			listeners.remove(listener.getClass().getName());
			evtListeners.remove(listener);
		}

		public void removeEventListener(String className)
		{
			// Removing through the iterator avoids ConcurrentModificationException while scanning;
			// the class name match ignores case.
			Iterator<EventListener> iter = this.evtListeners.iterator();
			while(iter.hasNext())
			{
				EventListener eventListener = iter.next();
				if(className.equalsIgnoreCase(eventListener.getClass().getName()))
				{
					iter.remove();
					listeners.remove(className);
				}
			}

		}

	}
	

    protected static interface  EventListener {

        /**
         * Results follow a one-entry map convention: a Throwable value means failure, anything
         * else success; dispatchToListener reads only the first value.
         */
        public Map<String, Object> handleEvent(Event event) throws Exception;
	}

    /**
     * Plain holder; Listener and EventController read its private fields directly, which Java
     * allows within one top-level class.
     */
    protected static class Event<T> {
		private String eventKey = "";
		private T SourceMBean;
		private Object EventData;

		public Event(Object sourceMBean, String eventKey, Object eventData)
		{
			this.eventKey = eventKey;
            // Unchecked cast: erasure means a wrong source type only fails later where the value
            // is used as T.
            this.SourceMBean = (T) sourceMBean;
			this.EventData = eventData;
		}

	}

    protected static class EventController {
	    /**
	     * Shared across all dispatches and resized to the listener count on each multi-listener
	     * dispatch.
	     */
	    private static ThreadPoolExecutor eventControllerThreadPool =
                new ThreadPoolExecutor(5, 5, 15, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(EventController.class.getName() + "eventControllerThread", true));

		/**
		 * A Callable, not a Thread: it turns every exception from handleEvent into a map with the
		 * key "Error", so a failure is returned rather than thrown.
		 */
		public static class EventDispatcherThread implements
                Callable<Map<String, Object>> {
			private EventListener listener;
			private Event evtObj;

			public EventDispatcherThread(EventListener listener, Event evtObj)
			{
				this.listener = listener;
				this.evtObj = evtObj;
			}

            public Map<String, Object> call() {
                try {
                    return listener.handleEvent(evtObj);
                } catch (ClassNotFoundException ex) {
                    logger.error("ClassNotFound while trying to dispatch event to listener:", ex);
                    Map<String, Object> returnMap = new HashMap<String, Object>();
                    returnMap.put("Error", ex);
                    return returnMap;
                } catch (NoSuchMethodException ex) {
                    logger.error("handleEvent method not implemented by listener:", ex);
                    Map<String, Object> returnMap = new HashMap<String, Object>();
                    returnMap.put("Error", ex);
                    return returnMap;
                } catch (InvocationTargetException ex) {

                    // The listener's own exception is logged and returned instead of the
                    // reflection wrapper.
                    logger.error("Exception while invoking handleEvent method on listner by reflection:", ex.getTargetException());
                    Map<String, Object> returnMap = new HashMap<String, Object>();
                    returnMap.put("Error", ex.getTargetException());
                    return returnMap;
                } catch (IllegalAccessException ex) {
                    logger.error("HandleEvent method on listener not accessible:", ex);
                    Map<String, Object> returnMap = new HashMap<String, Object>();
                    returnMap.put("Error", ex);
                    return returnMap;
                } catch (WTException ex) {
                    logger.error("WTException occurred while invoking handleEvent on listener", ex);
                    Map<String, Object> returnMap = new HashMap<String, Object>();
                    returnMap.put("Error", ex);
                    return returnMap;
                } catch (Exception ex) {
                    logger.error("Exception occurred while invoking handleEvent on listener", ex);
                    Map<String, Object> returnMap = new HashMap<String, Object>();
                    returnMap.put("Error", ex);
                    return returnMap;
                }
            }
		}

		/**
		 * With one listener it runs on the caller's thread and rethrows a returned Throwable as
		 * is. Otherwise each listener is run on the pool and the failures are gathered into one
		 * exception. With no listeners the pool is resized to 0, which ThreadPoolExecutor rejects
		 * with IllegalArgumentException.
		 */
		public static void dispatchToListener(Event event,
                Set<EventListener> evtListeners) throws Exception
        {

			Iterator<EventListener> evlIter =evtListeners.iterator();
			if(evtListeners.size()==1)
			{
				EventDispatcherThread dispatcherThread = new EventDispatcherThread(evlIter.next(), event);
				Map<String, Object> status = dispatcherThread.call();
				Object statusValue = status.values().iterator().next();
				if (statusValue instanceof Throwable)
				{
					throw (Exception)  statusValue;
				}
			}
			else
			{
                Collection<EventDispatcherThread> callables = new ArrayList<EventDispatcherThread>();
				while(evlIter.hasNext())
				{
					EventListener evl = evlIter.next();
					EventDispatcherThread thread = new EventDispatcherThread(evl, event);
					callables.add(thread);
				}
				List<FutureTask<Map<String, Object>>> taskList = new ArrayList<FutureTask<Map<String, Object>>>(callables.size());

				eventControllerThreadPool.setCorePoolSize(callables.size());
				eventControllerThreadPool.setMaximumPoolSize(callables.size());

                for (EventDispatcherThread thread : callables) {
					taskList.add(new FutureTask<Map<String, Object>>(thread));
				}
				for(FutureTask<Map<String, Object>> thread : taskList)
				{
					eventControllerThreadPool.execute(thread);
				}
				Map<String, Object> exceptions = new HashMap<String, Object>();
				for(FutureTask<Map<String, Object>> task : taskList)
				{
					// FutureTask.run does nothing once the task has started or finished, so a task
					// is never run twice; an unstarted one runs here on the caller's thread.
					if(!task.isDone())
					{
						task.run();
					}
					// Waits at most 2 seconds per task; a TimeoutException leaves
					// dispatchToListener and abandons the remaining results.
					Map<String, Object> status = task.get(2, TimeUnit.SECONDS);
					// Entries are merged by key, so several failures keyed "Error" collapse into
					// one entry.
					if(status.values().iterator().next() instanceof Throwable)
					{
						exceptions.putAll(status);
					}
				}
				if (exceptions.size() > 0)
				{

					// Example message: "Event Listeners Error, threw Exceptions while handling
					// event: <key>".
					Iterator<String> keys = exceptions.keySet().iterator();
					String errorMsg = "Event Listeners ";

					while(keys.hasNext())
					{
						errorMsg+=keys.next()+",";
					}
					errorMsg+=" threw Exceptions while handling event: "+event.eventKey;
					Exception evtException = new Exception(errorMsg);
					throw evtException;
				}

			}
		}
	}


    protected static class Listener implements EventListener {

		public Listener()
		{

		}

        /**
         * Routes on the event key, ignoring case. It returns a one-entry map keyed by this class
         * name, holding a plain Object on success or the caught exception on a handled failure.
         */
        public Map<String, Object> handleEvent(Event event) {
			String eventType = event.eventKey;
			Object source = event.SourceMBean;
			Object data = event.EventData;
            if (eventType.equalsIgnoreCase(FileServersMBean.FSM_START_EVENT_TYPE)
					|| eventType.equalsIgnoreCase(
                            FileServersMBean.FSM_STOP_EVENT_TYPE))
			{
				//do nothing
			}
            else if (eventType.equalsIgnoreCase(FileServersMBean.FSM_REFRESH_TREE_EVENT_TYPE))
			{
				// The event data must be a Boolean; on ultra-light nodes the instance is null.
				getFileServersImplInstance().addOrUpdateSiteNode((Boolean)data, isSiteThresholdRW);
			}
            else if (eventType.equalsIgnoreCase(SiteStatusMBean.SSM_START_EVENT_TYPE))
			{
				//do nothing
			}
            else if (eventType.equalsIgnoreCase(SiteStatusMBean.SSM_STOP_EVENT_TYPE))
			{
				//do nothing
			}
            else if (eventType.equalsIgnoreCase(SiteStatusMBeanSetThreshold.SSM_SET_THRESHOLD_EVENT_TYPE))
			{
				// On a read-write full node it pushes the new threshold to the replica unless the
				// site is the local master; a full node without read-write does nothing. On a
				// replica it asks the master to pull this site's threshold.
				SiteStatusImplSetThreshold statusThreshold = (SiteStatusImplSetThreshold)source;
				if(!StandardInterSvrComService.ULTRA_LIGHT)
				{
					if(isSiteThresholdRW)
					{
						try
						{
                        if(!statusThreshold.bIsLocalMaster)
                            pushSiteLevelThresholdToReplica(statusThreshold.getSiteUrl(),
                                     statusThreshold.getSiteLevelThreshold(), false);
                    }
						catch ( WTException e )
						{
							Map<String, Object> status = new HashMap<String,Object>();
							status.put(this.getClass().getName(), e);
							return status;

						}
						finally
						{
                    // Runs even when the push failed and the error map is being returned, so the
                    // cache gets the new value either way.
                    writeSiteLevelThreshold( statusThreshold.getSiteName(), statusThreshold.getSiteLevelThreshold());
					statusThreshold.bUseDefault = false;
				}
					}
				}
				else
				{
					// The RuntimeException thrown on request failure leaves handleEvent and is
					// turned into an "Error" entry by the dispatcher.
					requestMasterToRecieveThreshold(statusThreshold.getMasterSiteUrl(),
                            statusThreshold.getSiteUrl(), statusThreshold.getSiteName());

				}
			}
            else if (eventType.equalsIgnoreCase(SiteStatusImplSetThreshold.SSM_CONFIG_CACHE_INITED_EVENT_TYPE))
			{
				// Skipped during a save, while the bean may be the swapped set-threshold one.
				if(!bSaveInProgress)
				{

                AbstractSiteStatusImpl siteStatus = FileServersImpl.objectNameToBeanMap.get("Remote File Server");
				// The cast assumes the replica's bean is the set-threshold kind.
				if(((SiteStatusImplSetThreshold)siteStatus).getUseDefault())
				{
					// Failures asking for the default are discarded, so this event still reports
					// success.
					try
					{
								requestMasterToSendDefault(siteStatus.getMasterSiteUrl(),
                                siteStatus.getSiteUrl(),
					siteStatus.getSiteName());
					}
					catch(Exception e)
					{
					}
				}
				else
				{
					requestMasterToRecieveThreshold(siteStatus.getMasterSiteUrl(), siteStatus.getSiteUrl(),
                    siteStatus.getSiteName());
				}

				}
			}
            else if (eventType.equalsIgnoreCase(SiteStatusMBeanSetThreshold.SSM_USE_DEFAULT_TOGGLED_EVENT_TYPE))
			{
				// The event data is the new default flag.
				SiteStatusImplSetThreshold statusThreshold = (SiteStatusImplSetThreshold)source;
				boolean bUseDefault = (Boolean) data;
				if(!StandardInterSvrComService.ULTRA_LIGHT)
				{
					// Full node: going to the default removes the explicit cache entry and applies
					// the master default; leaving it writes the current value as explicit. The
					// replica is then sent the result unless the site is the local master.
					FileServersImpl fs = getFileServersImplInstance();
					Float defaultThreshold = 0f;
					if(bUseDefault)
					{
                    if (statusThreshold != null) {
                        removeSiteLevelThreshold(statusThreshold.getSiteName());
                        statusThreshold.setSiteLevelThresholdFromParentNode(fs.getMinDiskFreeSpacePercentage_Threshold());
                    }
					}
					else
					{
                    writeSiteLevelThreshold(statusThreshold.getSiteName(), statusThreshold.getSiteLevelThreshold());
					}

					try
					{
						statusThreshold.bUseDefault = bUseDefault;
                    if(!statusThreshold.bIsLocalMaster)
                        pushSiteLevelThresholdToReplica(statusThreshold.getSiteUrl(), statusThreshold.getSiteLevelThreshold(), bUseDefault);
                }
					catch ( Exception e )
					{
						Map<String, Object> status = new HashMap<String,Object>();
						status.put(this.getClass().getName(), e);
                    return status;

					}
				}
				else
				{
					// On a replica the flag is set before asking the master, so it is in place
					// when recieveDefaultThresholdFromMaster checks it; on failure it is reset and
					// the error returned.
					if(bUseDefault)
					{
						//need to get the master's default threshold and change the
						//threshold accordingly.

						try
						{
							//no need for the reference to the fs
							//we are getting the default threshold from the master
							statusThreshold.bUseDefault = true;
							requestMasterToSendDefault(statusThreshold.getMasterSiteUrl(), statusThreshold.getSiteUrl(), statusThreshold.getSiteName());
                }
						catch ( InvocationTargetException ie )
						{
							Throwable t = ie.getTargetException();
							statusThreshold.bUseDefault = false;
							Map<String, Object> status = new HashMap<String,Object>();
							status.put(this.getClass().getName(), t);
                    return status;
                }
						catch(Exception e)
						{
							statusThreshold.bUseDefault = false;
							statusThreshold.bUseDefault = false;
							Map<String, Object> status = new HashMap<String,Object>();
							status.put(this.getClass().getName(), e);
                    return status;
                }
					}
					else
					{
						//we are not inheriting the master's default; send our own threshold to the master
						statusThreshold.bUseDefault = false;
						// Opting out records the flag and asks the master to pull this replica's
						// own threshold.
						requestMasterToRecieveThreshold(statusThreshold.getMasterSiteUrl(), statusThreshold.getSiteUrl(), statusThreshold.getSiteName());
		}
		}

			}

            // Reached only when no branch returned an error map.
            Map<String, Object> status = new HashMap<String,Object>();
			status.put(this.getClass().getName(), new Object());
			return status;
		}

	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Utility Functions">
    protected static Float readSiteLevelThreshold(String siteName) {

        // Null when the cache map is absent or the site has no explicit entry.
        Map<String, Float> siteLevelThresholds = getFileServersImplInstance()
                .getSiteLevelThresholds();

		if ( siteLevelThresholds != null )
		{
			return siteLevelThresholds.get( siteName );
		}
		return null;
	}

    /**
     * Needs a full node; on ultra-light nodes the instance is null.
     */
    protected static void writeSiteLevelThreshold(String siteName, Float siteLevelThreshold) {
		getFileServersImplInstance().setSiteLevelThresholdInCache(siteName,
                siteLevelThreshold);
	}

    protected static void removeSiteLevelThreshold(String siteName) {
        getFileServersImplInstance().remoteSiteLevelThresholdFromCache(
                siteName );
	}

    protected static AbstractSiteStatusImpl getSiteStatusMBeanFromSiteName(String siteName) {
        return FileServersImpl.objectNameToBeanMap.get(siteName);
	}

    /**
     * Creates the shared map on first use.
     */
    protected static void addSiteStatusMBean(String siteName, AbstractSiteStatusImpl statusMBean) {

        if (FileServersImpl.objectNameToBeanMap == null) {
            FileServersImpl.objectNameToBeanMap = new HashMap<String, AbstractSiteStatusImpl>();
		}

        FileServersImpl.objectNameToBeanMap.put(siteName, statusMBean);
	}

    protected static void removeSiteStatusMBean(String siteName) {
		
        if (FileServersImpl.objectNameToBeanMap != null) {
            FileServersImpl.objectNameToBeanMap.remove(siteName);
		}
	}

    protected static Float getDefaultThreshold() {
        return getFileServersImplInstance()
                .getMinDiskFreeSpacePercentage_Threshold();
	}

    /**
     * Throws when no manager is registered; the cast assumes the registered manager is a
     * StandardSessionManager.
     */
    protected static StandardSessionManager getSessionManager() throws WTException {
        Manager mgr = ManagerServiceFactory.getDefault().getManager(
                SessionManager.class);
		if ( mgr == null )
        throw new WTException("Unable to get SessionManager");
        return (StandardSessionManager) mgr;
	}
	// </editor-fold>
}
