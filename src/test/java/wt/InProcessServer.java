package wt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import wt.admin.AdministrativeDomain;
import wt.admin.Install;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.IteratedFolderMemberLink;
import wt.folder.StandardFolderService;
import wt.fv.master.PreferencesModel;
import wt.httpgw.HTTPGateway;
import wt.httpgw.HTTPRequestImpl;
import wt.httpgw.HTTPResponse;
import wt.httpgw.HTTPServer;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.StandardWTContainerService;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerService;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.load.LoadService;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.notify.NotificationList;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.part.WTPart;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

/**
 * Starts the services of wt.services.properties in the test's JVM as a method server does: with the server flag set
 * and a method context on the calling thread. {@link #stop} undoes {@link #start} and is called on the same thread.
 */
public final class InProcessServer {

	private static MethodContext context;
	private static boolean serverFlag;

	private InProcessServer() {
	}

	/** Sets the server flag, then makes the method context, then starts the services, some of which need that context. */
	public static void start() throws Exception {
		serverFlag = RemoteMethodServer.ServerFlag;
		RemoteMethodServer.ServerFlag = true;
		context = new MethodContext(null, null);
		ManagerServiceFactory.getDefault().startup();
	}

	/** Frees and unregisters the method context, shuts the services down and restores the server flag. */
	public static void stop() {
		context.freeConnection();
		context.unregister();
		context = null;
		ManagerServiceFactory.getDefault().shutdown();
		RemoteMethodServer.ServerFlag = serverFlag;
	}

	/**
	 * Stores the container with its Root, System and Default administrative domains, as wt.admin.Install gives the site
	 * container, so that the container and what is stored in it are domain administered; like the site container it is
	 * its own container.
	 */
	public static ExchangeContainer storeWithDomains(ExchangeContainer container) throws Exception {
		container = (ExchangeContainer) PersistenceHelper.manager.store(container);
		boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			return Install.createDomains(container);
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(enforced);
		}
	}

	/**
	 * Stores a new organization named as the container and gives it to the container, as every container of an organization
	 * holds its organization, then stores the container as {@link #storeWithDomains(ExchangeContainer)}.
	 */
	public static ExchangeContainer storeWithOrganization(ExchangeContainer container) throws Exception {
		WTOrganization organization = WTOrganization.newWTOrganization(container.getName());
		organization.setInternetDomain(container.getName().toLowerCase() + ".example.com");
		container.setOrganizationReference(WTPrincipalReference.newWTPrincipalReference((WTOrganization) PersistenceHelper.manager.store(organization)));
		return storeWithDomains(container);
	}

	/** Stores a new exchange container of that name with its domains, as {@link #storeWithDomains(ExchangeContainer)}. */
	public static ExchangeContainer storeWithDomains(String name) throws Exception {
		ExchangeContainer container = ExchangeContainer.newExchangeContainer();
		container.setName(name);
		return storeWithDomains(container);
	}

	/**
	 * Signs the thread in as administrator without access control, stores a new exchange container of that name with its
	 * domains ({@link #storeWithDomains(String)}), makes it the site container ({@link #setSiteContainer}) and answers its
	 * cabinet "System" in its Default domain.
	 */
	public static Cabinet siteCabinet(String name) throws Exception {
		SessionHelper.manager.setAdministrator();
		SessionServerHelper.manager.setAccessEnforced(false);
		ExchangeContainer container = storeWithDomains(name);
		Cabinet cabinet = FolderHelper.service.createCabinet("System", container.getDefaultDomainReference(), "test", WTContainerRef.newWTContainerRef(container));
		setSiteContainer(container);
		return cabinet;
	}

	/**
	 * Signs the thread in as administrator without access control, stores a new exchange container of that name with its
	 * organization ({@link #storeWithOrganization}) and its cabinet "System" in its System domain, makes it the site
	 * container ({@link #setSiteContainer}) and loads the Default life cycle into it ({@link #loadDefaultLifeCycle});
	 * answers the cabinet.
	 */
	public static Cabinet siteWithDefaultLifeCycle(String name) throws Exception {
		SessionHelper.manager.setAdministrator();
		SessionServerHelper.manager.setAccessEnforced(false);
		ExchangeContainer container = ExchangeContainer.newExchangeContainer();
		container.setName(name);
		container = storeWithOrganization(container);
		WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
		Cabinet cabinet = FolderHelper.service.createCabinet("System", container.getSystemDomainReference(), "test", containerRef);
		setSiteContainer(container);
		loadDefaultLifeCycle(containerRef);
		return cabinet;
	}

	/** Loads the Default life cycle template of loadFiles/lifecycle/Default.xml into the container through the load service. */
	public static void loadDefaultLifeCycle(WTContainerRef containerRef) throws Exception {
		Hashtable inputs = new Hashtable();
		inputs.put("CONT_PATH", WTContainerHelper.getContainerPath(containerRef).getExternalForm());
		ServiceFactory.getService(LoadService.class).importData(new File(InProcessServer.class.getResource("/loadFiles/lifecycle/Default.xml").toURI()).getPath(),
				null, null, null, inputs, null);
	}

	/**
	 * Loads the data lines through the load service (comma separated, operation "create", lines of className only where
	 * given) with a map file of the map lines; both files are temporary and deleted after the load.
	 */
	public static void load(List<String> mapLines, List<String> dataLines, String className, Hashtable inputs) throws Exception {
		File map = File.createTempFile("load", ".map");
		File data = File.createTempFile("load", ".csv");
		try {
			Files.write(map.toPath(), mapLines);
			Files.write(data.toPath(), dataLines);
			ServiceFactory.getService(LoadService.class).load(data.getPath(), map.getPath(), className, ",", "create", null, inputs);
		}
		finally {
			map.delete();
			data.delete();
		}
	}

	/**
	 * Makes the container stand in for the site (Exchange) container that a method server finds when it starts, as the
	 * container service and WTContainerHelper hand it out; null leaves none.
	 */
	public static void setSiteContainer(ExchangeContainer site) throws Exception {
		Field exchange = StandardWTContainerService.class.getDeclaredField("exchange");
		exchange.setAccessible(true);
		exchange.set(ManagerServiceFactory.getDefault().getManager(WTContainerService.class), site);
		Field oid = Class.forName(WTContainerHelper.class.getName() + "$Exchange").getDeclaredField("oid");
		oid.setAccessible(true);
		oid.set(null, site == null ? null : PersistenceHelper.getObjectIdentifier(site));
	}

	/**
	 * Deletes a container of {@link #storeWithDomains}, then removes its domains and the notification lists kept for
	 * them.
	 */
	public static void deleteWithDomains(ExchangeContainer container) throws Exception {
		AdministrativeDomain system = (AdministrativeDomain) container.getSystemDomainReference().getObject();
		AdministrativeDomain defaultDomain = (AdministrativeDomain) container.getDefaultDomainReference().getObject();
		AdministrativeDomain root = (AdministrativeDomain) system.getDomainRef().getObject();
		PersistenceHelper.manager.delete(container);
		for (AdministrativeDomain domain : new AdministrativeDomain[] { defaultDomain, system, root }) {
			QuerySpec lists = new QuerySpec(NotificationList.class);
			lists.appendWhere(new SearchCondition(NotificationList.class, "selector.ownerRef.key.id", SearchCondition.EQUAL,
					Long.valueOf(PersistenceHelper.getObjectIdentifier(domain).getId())), new int[] { 0 });
			for (QueryResult found = PersistenceServerHelper.manager.query(lists); found.hasMoreElements();)
				PersistenceServerHelper.manager.remove((Persistable) found.nextElement());
			PersistenceServerHelper.manager.remove(domain);
		}
	}

	/**
	 * Removes a stored iteration that is filed in a folder, then the folder memberships of its branch, the branch and its
	 * master, without the events of a delete.
	 */
	public static void removeWithBranch(Iterated iteration) throws Exception {
		MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
		PersistenceServerHelper.manager.remove(iteration);
		removeBranch(iteration.getIterationInfo().getBranchId());
		PersistenceServerHelper.manager.remove(iteration.getMaster());
	}

	/**
	 * Puts the local master site into the method context as the user's preferred site, which every check-in reads (the
	 * full server makes that site at start); where the database has none, stores one without a container, as the
	 * containers of the tests are deleted and a master site can't be.
	 */
	public static void preferLocalSite() throws Exception {
		if (InterSvrComHelper.service.getLocalSite() == null) {
			Site stored = Site.newSite();
			stored.setName("master");
			stored.setUrl("http://localhost/master" + System.nanoTime());
			stored.setLocalMaster(true);
			PersistenceHelper.manager.store(stored);
		}
		Field key = PreferencesModel.class.getDeclaredField("CURR_PREF_SITE_KEY");
		key.setAccessible(true);
		MethodContext.getContext().put(key.get(null), InterSvrComHelper.service.getLocalSite());
	}

	/** Removes the preferred site of {@link #preferLocalSite} from the method context. */
	public static void forgetLocalSite() throws Exception {
		Field key = PreferencesModel.class.getDeclaredField("CURR_PREF_SITE_KEY");
		key.setAccessible(true);
		MethodContext.getContext().remove(key.get(null));
	}

	/** Removes the folder memberships of a branch of iterations, then the branch itself where it is still stored. */
	public static void removeBranch(long branchId) throws Exception {
		QuerySpec memberships = new QuerySpec(IteratedFolderMemberLink.class);
		memberships.appendWhere(new SearchCondition(IteratedFolderMemberLink.class, "roleBObjectRef.key.branchId", SearchCondition.EQUAL,
				Long.valueOf(branchId)), new int[] { 0 });
		for (QueryResult found = PersistenceHelper.manager.find(memberships); found.hasMoreElements();)
			PersistenceServerHelper.manager.remove((Persistable) found.nextElement());
		QuerySpec branches = new QuerySpec(ControlBranch.class);
		branches.appendWhere(new SearchCondition(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id", SearchCondition.EQUAL,
				Long.valueOf(branchId)), new int[] { 0 });
		for (QueryResult found = PersistenceHelper.manager.find(branches); found.hasMoreElements();)
			PersistenceServerHelper.manager.remove((Persistable) found.nextElement());
	}

	/**
	 * Stores a new part, numbered by the prefix and a nanosecond count and named by the prefix: its master, then the part
	 * on a new branch ({@link #newBranch}) in the container and cabinet. Part and master go first into stored, the branch
	 * into branches, as {@link #deleteStored} takes them.
	 */
	public static WTPart storePart(String prefix, ExchangeContainer container, Cabinet cabinet, List<ControlBranch> branches, List<Persistable> stored)
			throws Exception {
		WTPart part = WTPart.newWTPart(prefix + System.nanoTime(), prefix);
		stored.add(0, PersistenceHelper.manager.store(part.getMaster()));
		branches.add(newBranch(part));
		WTContainerHelper.setContainer(part, WTContainerRef.newWTContainerRef(container));
		FolderHelper.assignLocation(part, cabinet);
		part = (WTPart) PersistenceHelper.manager.store(part);
		stored.add(0, part);
		return part;
	}

	/**
	 * Deletes what a test stored, each refreshed, in the order of the list, then removes the branches
	 * ({@link #removeBranch}), deletes the cabinet and the container with its domains ({@link #deleteWithDomains}).
	 */
	public static void deleteStored(List<Persistable> stored, List<ControlBranch> branches, Cabinet cabinet, ExchangeContainer container) throws Exception {
		MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
		for (Persistable object : stored)
			PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(object)));
		for (ControlBranch branch : branches)
			removeBranch(PersistenceHelper.getObjectIdentifier(branch).getId());
		PersistenceHelper.manager.delete(cabinet);
		deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
	}

	/** Stores a new control branch and starts the iteration on it with a first iteration identifier. */
	public static ControlBranch newBranch(Iterated iteration) throws Exception {
		ControlBranch branch = (ControlBranch) PersistenceHelper.manager.store(new ControlBranch());
		VersionControlHelper.setIterationIdentifier(iteration, IterationIdentifier.newIterationIdentifier());
		iteration.getIterationInfo().setBranchId(PersistenceHelper.getObjectIdentifier(branch).getId());
		return branch;
	}

	/**
	 * Sends a GET of the HTTP gateway (path info such as {@code /wt.enterprise.URLProcessor/URLTemplateAction}, query
	 * string) through HTTPServer in this JVM and answers what the gateway writes back: status line, headers and page.
	 */
	public static String gatewayPage(String pathInfo, String query) throws Exception {
		Properties cgi = new Properties();
		cgi.put("cgi.request_method", "GET");
		cgi.put("cgi.http_accept_language", "en");
		cgi.put("cgi.path_info", pathInfo);
		cgi.put("cgi.query_string", query);
		Integer id = Integer.valueOf(-2);
		HTTPResponse response = HTTPServer.processRequest(id, new HTTPRequestImpl(cgi, null, null));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(response);
		}
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		Field field = HTTPGateway.class.getDeclaredField("gateways");
		field.setAccessible(true);
		Map gateways = (Map) field.get(null);
		gateways.put(id, new HTTPGateway(new ByteArrayInputStream(new byte[0]), page));
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			in.readObject();
		} finally {
			gateways.remove(id);
		}
		return new String(page.toByteArray(), StandardCharsets.UTF_8);
	}
}
