package wt.lifecycle.utility.doer;

import java.util.Properties;

import wt.fc.PagingQueryResult;
import wt.fc.PagingSessionHelper;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.lifecycle.utility.helper.DBHelper;
import wt.lifecycle.utility.helper.FileLogger;
import wt.method.RemoteAccess;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public abstract class UtilityAbstractDoer {

	public static class Server implements RemoteAccess {

		public static void serveRemoteCall(Properties props) throws Exception {
			new ReassignDoer(props).doAction();
		}
	}

	protected Properties props;
	protected FileLogger logger;

	String objectType = "";
	String topContainerClass = "";
	String organizationName = "";
	String containerClass = "";
	String containerName = "";
	String aLCName = "";
	String bLCName = "";
	String reassignObjectHavingProcessesStatus = "ALL";
	String TargetState = null;
	boolean reassignForCurrentSameAsTarget = false;
	boolean doCleanup = false;
	boolean preserveState = false;
	boolean sameSourceTarget = false;
	boolean useContainerSpec = false;
	Class otClass = null;
	Class c2Class = null;
	Class tcClass = null;
	WTContainerRef siteRef = null;
	WTContainerRef orgRef = null;
	WTContainerRef containerRef = null;
	LifeCycleTemplateReference sourceLCT = null;
	LifeCycleTemplateReference targetLCT = null;
	int pageSize = 500;
	int maxNumberOfThreads = 1;
	int maxTimeInMinutes = 60;
	int reassignCount = 0;
	int sLCAdvIterCount = 0;

	public UtilityAbstractDoer() throws Exception {
		this(FileLogger.readProperties());
	}

	public UtilityAbstractDoer(Properties props) throws Exception {
		this(props, new FileLogger());
	}

	public UtilityAbstractDoer(Properties props, FileLogger logger) throws Exception {
		this.props = props;
		this.logger = logger;
	}

	public Properties getProperties() {
		return props;
	}

	public static String getTrimmedProperty(Properties props, String name) {
		String value = (props == null) ? null : props.getProperty(name);
		return (value == null) ? "" : value.trim();
	}

	public boolean doAction() throws Exception {
		logger.startLogging(getTrimmedProperty(props, "mode"));
		try {
			if (!preValidate()) {
				logger.output("Parameters are not valid, nothing done.");
				return false;
			}
			boolean done = execute();
			return postValidate() && done;
		}
		finally {
			logger.stopLogging();
		}
	}

	public boolean preValidate() throws Exception {
		if (objectType.length() == 0 || aLCName.length() == 0 || bLCName.length() == 0) {
			logger.output("objectType, sourceLC and targetLC must be given.");
			return false;
		}
		try {
			otClass = Class.forName(objectType);
			tcClass = Class.forName(topContainerClass);
			c2Class = (containerClass.length() == 0) ? WTContainer.class : Class.forName(containerClass);
		}
		catch (ClassNotFoundException e) {
			logger.output("Unknown class: " + e.getMessage());
			return false;
		}
		siteRef = WTContainerHelper.service.getExchangeRef();
		if (organizationName.length() > 0) {
			orgRef = findContainer(tcClass, organizationName);
			if (orgRef == null) {
				logger.output("Organization not found: " + organizationName);
				return false;
			}
		}
		if (containerName.length() > 0) {
			containerRef = findContainer(c2Class, containerName);
			if (containerRef == null) {
				logger.output("Container not found: " + containerName);
				return false;
			}
		}
		useContainerSpec = containerRef != null;
		WTContainerRef context = (containerRef != null) ? containerRef : (orgRef != null) ? orgRef : siteRef;
		sourceLCT = LifeCycleHelper.service.getLifeCycleTemplateReference(aLCName, context);
		targetLCT = LifeCycleHelper.service.getLifeCycleTemplateReference(bLCName, context);
		if (sourceLCT == null || targetLCT == null) {
			logger.output("Life cycle template not found: " + (sourceLCT == null ? aLCName : bLCName));
			return false;
		}
		sameSourceTarget = aLCName.equals(bLCName);
		String status = getTrimmedProperty(props, "reassignObjectHavingProcessesStatus");
		reassignObjectHavingProcessesStatus = (status.length() == 0) ? "ALL" : status;
		String state = getTrimmedProperty(props, "reassignObjectToTargetState");
		TargetState = (state.length() == 0) ? null : state;
		reassignForCurrentSameAsTarget = Boolean.parseBoolean(getTrimmedProperty(props, "reassignObjectWhenCurrentStateSameAsTarget"));
		preserveState = Boolean.parseBoolean(getTrimmedProperty(props, "preserveState"));
		pageSize = intProperty("pageSize", pageSize);
		maxNumberOfThreads = intProperty("maxNumberOfThreads", maxNumberOfThreads);
		maxTimeInMinutes = intProperty("maxTimeInMinutes", maxTimeInMinutes);
		reassignCount = count(sourceObjects(DBHelper.LC_ALL));
		sLCAdvIterCount = count(sourceObjects(DBHelper.LC_ADV));
		logger.output("Objects in source life cycle \"" + aLCName + "\": " + reassignCount + " (advanced: " + sLCAdvIterCount + ")");
		return true;
	}

	public boolean execute() throws Exception {
		return false;
	}

	public abstract boolean postValidate();

	public void timeRemaining(long msLimit) {
		logger.output("Minutes remaining: " + Math.max(0, (msLimit - System.currentTimeMillis()) / 60000));
	}

	QuerySpec sourceObjects(int lifeCycleFlag) throws WTException {
		return lcManagedObjects(aLCName, lifeCycleFlag);
	}

	QuerySpec lcManagedObjects(String lcName, int lifeCycleFlag) throws WTException {
		DBHelper dbh = new DBHelper();
		if (useContainerSpec) {
			return dbh.findContainerLCManagedObjects(otClass, containerRef, lcName, lifeCycleFlag, sameSourceTarget);
		}
		return dbh.prepQSForLCManagedObjects(otClass, lcName, lifeCycleFlag, c2Class, containerName, tcClass, organizationName, sameSourceTarget);
	}

	int count(QuerySpec qs) throws WTException {
		PagingQueryResult page = DBHelper.getPagedQueryResults(qs, pageSize, 0);
		try {
			return page.getTotalSize();
		}
		finally {
			PagingSessionHelper.closePagingSession(page.getSessionId());
		}
	}

	private int intProperty(String name, int defaultValue) {
		String value = getTrimmedProperty(props, name);
		return (value.length() == 0) ? defaultValue : Integer.parseInt(value);
	}

	private WTContainerRef findContainer(Class containerClass, String name) throws WTException {
		QuerySpec qs = new QuerySpec(containerClass);
		qs.appendWhere(new SearchCondition(containerClass, "containerInfo.name", SearchCondition.EQUAL, name), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find(qs);
		while (qr.hasMoreElements()) {
			WTContainer container = (WTContainer) qr.nextElement();
			if (orgRef == null || !(container instanceof WTContained) || orgRef.equals(WTContainerHelper.service.getOrgContainerRef((WTContained) container))) {
				return WTContainerRef.newWTContainerRef(container);
			}
		}
		return null;
	}
}
