package wt.inf.container;

import java.sql.Timestamp;
import java.util.Enumeration;

import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.delete.DeleteHelper;
import wt.fc.delete.DeleteManagerEvent;
import wt.identity.IdentityFactory;
import wt.inf.team.ContainerTeamManaged;
import wt.method.MethodContext;
import wt.notify.NotificationHelper;
import wt.notify.SimpleEmailNotification;
import wt.notify.WTDistributionList;
import wt.org.DirectoryContextProvider;
import wt.org.DirectoryInfrastructureNode;
import wt.org.DirectorySubtree;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.query.QuerySpec;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManagerServiceEvent;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

// Rename container based on delete status.
/**
 * This class handles delete manager events related to deleting objects tied to
 * the product context. <p/> So the basic functionality of this class is when a
 * container is marked for delete, all the contained objects are marked for
 * delete. <p/> And just for kicks we will
 * rename the container to reflect whether or not it is marked. The name
 * mangling consists of appending the objects Windchill ID to the end of the
 * container name such that when the container is marked, the format is:
 * <BR><BLOCK><PRE>containername~WCID</PRE></BLOCK></BR> and when the container
 * is restored to non-markfordelete state: <BR><BLOCK><PRE>
 * 	containername</PRE></BLOCK></BR>
 */
public final class DeleteManagerEventHandler
{
	/**
	 * the fully qualified name of this class
	 */
	private static final String CLASSNAME = DeleteManagerEventHandler.class
			.getName();

	/**
	 * the name of the resource bundle containing the I18n messages
	 */
	private static final String RESOURCE = "wt.inf.container.containerResource";
	/**
	 * enables debugging for this class
	 */
	private static final boolean DEBUG = DebugProperties
			.isDebugOn(CLASSNAME);
	/**
	 * handle to the log writer
	 */
	private static final DebugWriter LOG = DEBUG ? DebugProperties
			.getWriter(CLASSNAME) : null;
	/**
	 * static workspace used as a bind parameter to the queries
	 */
	private static final int[] ZERO = { 0 };
	/**
	 * a non-alphanumeric character for delimiting the containername and wcoid
	 */
	private static final char MANGLE_SEPARATOR = '~';

	static boolean VALIDATE_M4D = true;
	static boolean USE_QUEUE = false;
	private static final String QUEUE_NAME = "commonScheduleQueue";
	static
	{
		try
		{
			WTProperties.getLocalProperties();

			// USE_QUEUE is read from the local properties and defaults to true when the property
			// is absent. Any failure to read the properties stops the class from loading.
			USE_QUEUE = WTProperties.getLocalProperties().getProperty(
					"wt.inf.container.markForDelete.useQueues", true);
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * the queue to use for delete manager events
	 */
	private ScheduleQueue queue;

	/**
	 * constructor for this class
	 * <p/>
	 * All handling of events is done by binding callbacks (listeners for
	 * now) that invoke the dynamically bound methods of 'this'. This will
	 * registers said callbacks. This constructor registers five
	 * <code>wt.services.ServiceEventListener</code>s for the following
	 * events: <BR> <BR>
	 * <UL>
	 * <LI>StandardManagerServiceEvent ALL_SERVICES_STARTED</LI>
	 * <LI>DeleteManagerEvent.PRE_MARK_FOR_DELETE</LI>
	 * <LI>DeleteManagerEvent.POST_MARK_FOR_DELETE</LI>
	 * <LI>DeleteManagerEvent.POST_RESTORE_MARK_FOR_DELETE</LI>
	 * <LI>DeleteManagerEvent.POST_MAKE_UNRESTORABLE</LI>
	 * </UL>
	 * <p/>
	 */
	DeleteManagerEventHandler(final StandardWTContainerService service)
			throws WTException
	{
		final ManagerService manager = service.getManagerService();
		final String name = service.getConceptualClassname();

		// create/ get the queue on startup of the service.
		manager.addEventListener(new ServiceEventListenerAdapter(name)
		{
			public void notifyVetoableEvent(final Object event)
					throws WTException
			{
				// With no method context on this thread, a temporary one is created and
				// unregistered afterwards. Otherwise the existing context has access enforcement
				// switched off and its previous setting restored.
				MethodContext mc = MethodContext.getContext(Thread
						.currentThread());
				boolean restoreContext = false;
				boolean isEnforced = false;
				if (mc == null)
				{
					restoreContext = true;
					mc = new MethodContext(null, null);
					mc.setAccessEnforced(false);
				}
				else
				isEnforced = mc.setAccessEnforced(false);
				try
				{
					// The queue is fetched or created once, when all services have started. Until
					// then queue is null, so queued handling can only work after startup.
					queue = (ScheduleQueue) (QueueHelper.manager.getQueue(
							QUEUE_NAME, ScheduleQueue.class));
					if (queue == null)
					queue = QueueHelper.manager
							.createScheduleQueue(QUEUE_NAME);
				}
				finally
				{
					if (restoreContext)
					mc.unregister();
					else
					mc.setAccessEnforced(isEnforced);
				}
			} // END notifyVetoableEvent()
		}, StandardManagerServiceEvent
				.generateEventKey("ALL_SERVICES_STARTED"));

		manager.addEventListener(new ServiceEventListenerAdapter(name)
		{
			public void notifyVetoableEvent(final Object event)
					throws WTException
			{
				final Object target = ((KeyedEvent) event).getEventTarget();
				if (target instanceof WTContainer)
				preMarkForDelete((WTContainer) target);
			} // END notifyVetoableEvent()
		}, DeleteManagerEvent.generateEventKey("PRE_MARK_FOR_DELETE"));

		manager.addEventListener(new ServiceEventListenerAdapter(name)
		{
			public void notifyVetoableEvent(final Object event)
					throws WTException
			{
				final Object target = ((KeyedEvent) event).getEventTarget();
				if (target instanceof WTContainer)
				postMarkForDelete((WTContainer) target);
			} // END notifyVetoableEvent()
		}, DeleteManagerEvent.generateEventKey("POST_MARK_FOR_DELETE"));

		manager.addEventListener(new ServiceEventListenerAdapter(name)
		{
			public void notifyVetoableEvent(final Object event)
					throws WTException
			{
				final Object target = ((KeyedEvent) event).getEventTarget();
				if (target instanceof WTContainer)
				postRestoreMarkForDelete((WTContainer) target);
			} // END notifyVetoableEvent()
		}, DeleteManagerEvent.generateEventKey("POST_RESTORE_MARK_FOR_DELETE"));

		manager.addEventListener(new ServiceEventListenerAdapter(name)
		{
			public void notifyVetoableEvent(final Object event)
					throws WTException
			{
				final Object target = ((KeyedEvent) event).getEventTarget();
				if (target instanceof WTContainer)
				postMakeUnrestorable((WTContainer) target);
			} // END notifyVetoableEvent()
		}, DeleteManagerEvent.generateEventKey("POST_MAKE_UNRESTORABLE"));
	} // end DeleteManagerEventHandler.<init>()

	/**
	 * accessor for queue
	 */
	ScheduleQueue getQueue()
	{
		// Returns null when queues are disabled, even if a queue was created at startup.
		return USE_QUEUE ? queue : null;
	}

	/**
	 * prevent marking for delete all classes except classes whose
	 * <code>markForDeletable</code> property is not set to false
	 */
	void preMarkForDelete(final WTContainer container) throws WTException
	{
		if (!VALIDATE_M4D)
		return;
		final WTContainerHelper.ContainerInfo info = WTContainerHelper.containerConfig
				.getInfo(container.getClass());
		// A container class with no config entry is rejected the same way as one configured as not
		// mark-for-deletable. The exception vetoes the mark.
		if (info == null || !info.markForDeletable)
		throw new WTContainerException(RESOURCE, containerResource.CANNOT_M4D_CONTAINER, new Object[] { container.getClass()
				.getName() });
	}

	/**
	 * enqueue the mark for delete of the contents on the objects
	 */
	void postMarkForDelete(final WTContainer container) throws WTException
	{
		// A fresh session context keeps setAdministrator from changing the caller's session, and
		// the finally block puts the caller's context back. The queue entry is recorded under the
		// administrator, because getPrincipal is read after setAdministrator.
		SessionContext serviceContext = SessionContext.newContext();
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
			SessionHelper.manager.setAdministrator();
			final ObjectIdentifier oid = PersistenceHelper
					.getObjectIdentifier(container);
			// Queued entries name the public static method and its ObjectIdentifier parameter type
			// as strings. Renaming those methods or changing their signatures breaks entries
			// already waiting in the queue.
			if (USE_QUEUE)
			queue.addEntry(SessionHelper.getPrincipal(),
					"markContentsForDelete", CLASSNAME,
					new Class[] { ObjectIdentifier.class },
					new Object[] { oid }, new Timestamp(System
							.currentTimeMillis()));
			else
			markContentsForDelete(container);
		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced(enforce);
			SessionContext.setContext(serviceContext);
		}
	} // END postMarkForDelete()

	/**
	 * enqueue the restore mark for delete of the contents on the objects
	 */
	void postRestoreMarkForDelete(final WTContainer container) throws WTException
	{
		SessionContext serviceContext = SessionContext.newContext();
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
			SessionHelper.manager.setAdministrator();
			if (USE_QUEUE)
			queue.addEntry(SessionHelper.getPrincipal(), "restoreContents",
					CLASSNAME, new Class[] { ObjectIdentifier.class },
					new Object[] { PersistenceHelper
							.getObjectIdentifier(container) },
					new Timestamp(System.currentTimeMillis()));
			else
			restoreContents(container);
		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced(enforce);
			SessionContext.setContext(serviceContext);
		}
	} // END postRestoreMarkForDelete()

	/**
	 * enqueue the make unrestorable of the contents on the objects
	 */
	void postMakeUnrestorable(final WTContainer container) throws WTException
	{
		SessionContext serviceContext = SessionContext.newContext();
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
			SessionHelper.manager.setAdministrator();
			final ObjectIdentifier oid = PersistenceHelper
					.getObjectIdentifier(container);
			if (USE_QUEUE)
			queue.addEntry(SessionHelper.getPrincipal(),
					"makeContentsUnrestorable", CLASSNAME,
					new Class[] { ObjectIdentifier.class },
					new Object[] { oid }, new Timestamp(System
							.currentTimeMillis()));
			else
			makeContentsUnrestorable(container);
		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced(enforce);
			SessionContext.setContext(serviceContext);
		}
	} // END postMakeUnrestorable()

	/**
	 * the queue calls into this method to execute the mark for delete in a
	 * new transaction
	 */
	public static void markContentsForDelete(final ObjectIdentifier oid)
			throws WTException
	{
		WTContainer container = null;
		try
		{
			container = (WTContainer) PersistenceServerHelper.manager
					.restore(oid);
		}
		catch (ObjectNoLongerExistsException e)
		{
			// recieved event, but cannot find object, so return.
			if (DEBUG && DebugProperties.isException(DeleteManagerEventHandler.class))
			LOG.exception(e, true);
			return;
		}
		markContentsForDelete(container);
	}

	/**
	 * marks for deletion all the queried contents of the container passed in
	 */
	private static void markContentsForDelete(final WTContainer container)
			throws WTException
	{
		if (DEBUG && DebugProperties.isTrace(DeleteManagerEventHandler.class))
		LOG.enter(CLASSNAME, "markContentsForDelete", new Object[] { container });
		Transaction txn = new Transaction();
		try
		{
			txn.start();
			final QuerySpec qs = new QuerySpec(WTContained.class);
			// The rows are locked for the rest of the transaction, so no other session can change
			// the contents while they are being marked.
			qs.setLock(true);
			// ZERO is a shared static array. Writing to it would change the bind value for every
			// query in this class.
			qs.appendWhere(WTContainerHelper.getWhereContainerIs(container),
					ZERO);
			final Enumeration e = PersistenceServerHelper.manager.query(qs);
			while (e.hasMoreElements())
			{
				final Persistable p = (Persistable) e.nextElement();
				// Items that are already marked are skipped, so running this a second time for the
				// same container does not mark anything twice.
				if (DeleteHelper.isMarkedForDelete(p))
				continue;
				DeleteHelper.manager.markForDelete(p);
			}
			// Containers that implement ContainerTeamManaged keep their directory name; only other
			// containers get the directory node renamed.
			if (!(container instanceof ContainerTeamManaged))
			updateDirectoryName(container);
			txn.commit();
			// Clearing txn after commit stops the finally block from rolling back a committed
			// transaction.
			txn = null;
		}
		catch (final WTException wte)
		{
			// The listener is added inside the catch, while txn is still open. The finally block
			// below then rolls txn back and so triggers it. If this were moved after the rollback,
			// the compensating step would never run.
			Transaction.addTransactionListener(new TransactionListener()
			{
				public void notifyCommit()
				{}

				public void notifyRollback()
				{
					// The compensating transaction restores the container's own mark-for-delete.
					// The Emailer reports on it: key "28" is used if that commit succeeds, and key
					// "29" if it fails.
					Emailer emailer = new Emailer(container, "30", "28", wte);
					Transaction txn = new Transaction();
					try
					{
						txn.start();
						// Registered on the compensating transaction, so the e-mail goes out only
						// once that transaction's outcome is known.
						Transaction.addTransactionListener(emailer);
						// The container is reloaded inside the new transaction before its mark is
						// changed, so the update works on its persisted state.
						PersistenceServerHelper.manager.restore(container,
								false, true, false, true);
						DeleteHelper.manager.restoreMarkForDelete(container);
						txn.commit();
						txn = null;
					}
					catch (WTException e)
					{
						// This catch runs before the finally block below rolls back. So
						// rollbackFailed has already set the second exception and the message key
						// by the time the Emailer's notifyRollback builds its message.
						emailer.rollbackFailed("29", e);
					}
					finally
					{
						if (txn != null)
						try
						{
							txn.rollback();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});
			throw wte;
		}
		finally
		{
			if (txn != null)
			txn.rollback();
		}
		if (DEBUG && DebugProperties.isTrace(DeleteManagerEventHandler.class))
		LOG.exit(CLASSNAME, "markContentsForDelete");
	}

	/**
	 * the queue calls into this method to execute the restore of the contents
	 * in a new transaction
	 */
	public static void restoreContents(final ObjectIdentifier oid)
			throws WTException
	{
		WTContainer container = null;
		try
		{
			container = (WTContainer) PersistenceServerHelper.manager
					.restore(oid);
		}
		catch (ObjectNoLongerExistsException e)
		{
			// recieved event, but cannot find object, so return.
			if (DEBUG && DebugProperties.isException(DeleteManagerEventHandler.class))
			LOG.exception(e, true);
			return;
		}
		restoreContents(container);
	}

	/**
	 * restores the queried contents of the container passed in
	 */
	private static void restoreContents(final WTContainer container)
			throws WTException
	{
		if (DEBUG && DebugProperties.isTrace(DeleteManagerEventHandler.class))
		LOG.enter(CLASSNAME, "restoreContents", new Object[] { container });
		Transaction txn = new Transaction();
		try
		{
			txn.start();
			final QuerySpec qs = new QuerySpec(WTContained.class);
			qs.appendWhere(WTContainerHelper.getWhereContainerIs(container),
					ZERO);
			qs.setLock(true);
			final Enumeration e = PersistenceServerHelper.manager.query(qs);
			while (e.hasMoreElements())
			{
				final Persistable p = (Persistable) e.nextElement();
				// Only marked items are restored; unmarked contents are left untouched.
				if (!DeleteHelper.isMarkedForDelete(p))
				continue;
				DeleteHelper.manager.restoreMarkForDelete(p);
			}
			if (!(container instanceof ContainerTeamManaged))
			updateDirectoryName(container);
			txn.commit();
			txn = null;
		}
		catch (final WTException wte)
		{
			Transaction.addTransactionListener(new TransactionListener()
			{
				public void notifyCommit()
				{}

				public void notifyRollback()
				{
					// Mirror of the mark-for-delete recovery. If restoring the contents fails, the
					// container is marked for delete again. Key "31" is used on success and key
					// "32" if that also fails.
					Emailer emailer = new Emailer(container, "33", "31", wte);
					Transaction txn = new Transaction();
					try
					{
						txn.start();
						Transaction.addTransactionListener(emailer);
						PersistenceServerHelper.manager.restore(container,
								false, true, false, true);
						DeleteHelper.manager.markForDelete(container);
						txn.commit();
						txn = null;
					}
					catch (WTException e)
					{
						emailer.rollbackFailed("32", e);
					}
					finally
					{
						if (txn != null)
						try
						{
							txn.rollback();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});
			throw wte;
		}
		finally
		{
			if (txn != null)
			txn.rollback();
		}
		if (DEBUG && DebugProperties.isTrace(DeleteManagerEventHandler.class))
		LOG.exit(CLASSNAME, "restoreContents");
	}

	/**
	 * the queue calls into this method to execute the make unrestorable in a
	 * new transaction
	 */
	public static void makeContentsUnrestorable(final ObjectIdentifier oid)
			throws WTException
	{
		WTContainer container = null;
		try
		{
			container = (WTContainer) PersistenceServerHelper.manager
					.restore(oid);
		}
		catch (ObjectNoLongerExistsException e)
		{
			// recieved event, but cannot find object, so return.
			if (DEBUG && DebugProperties.isTrace(DeleteManagerEventHandler.class))
			LOG.exit(CLASSNAME, "markContentsForDelete");
			return;
		}
		makeContentsUnrestorable(container);
	}

	/**
	 * makes the queried contents of the container passed in unrestorable
	 */
	private static void makeContentsUnrestorable(final WTContainer container)
			throws WTException
	{
		if (DEBUG && DebugProperties.isTrace(DeleteManagerEventHandler.class))
		LOG.enter(CLASSNAME, "makeContentsUnrestorable",
				new Object[] { container });
		Transaction txn = new Transaction();
		try
		{
			txn.start();
			final QuerySpec qs = new QuerySpec(WTContained.class);
			qs.appendWhere(WTContainerHelper.getWhereContainerIs(container),
					ZERO);
			qs.setLock(true);
			final Enumeration e = PersistenceServerHelper.manager.query(qs);
			while (e.hasMoreElements())
			{
				final Persistable p = (Persistable) e.nextElement();
				// Only restorable items are made unrestorable; items that are already unrestorable
				// are skipped.
				if (!DeleteHelper.isRestorable(p))
				continue;
				DeleteHelper.manager.makeUnrestorable(p);
			}
			txn.commit();
			txn = null;
		}
		catch (final WTException wte)
		{
			Transaction.addTransactionListener(new TransactionListener()
			{
				public void notifyCommit()
				{}

				public void notifyRollback()
				{
					// Key "34" is used when the recovery commits and key "35" when it fails.
					Emailer emailer = new Emailer(container, "36", "34", wte);
					Transaction txn = new Transaction();
					try
					{
						txn.start();
						Transaction.addTransactionListener(emailer);
						PersistenceServerHelper.manager.restore(container,
								false, true, false, true);
						// Math.abs turns a negative mark-for-delete value into its positive
						// counterpart, for example -5 becomes 5, and leaves a positive value
						// unchanged. This is how the rollback path undoes the container's
						// unrestorable state, in place of calling a delete manager method.
						container.getPersistInfo().setMarkForDelete(
								Math.abs(container.getPersistInfo()
										.getMarkForDelete()));
						PersistenceServerHelper.manager.update(container);
						txn.commit();
						txn = null;
					}
					catch (WTException e)
					{
						emailer.rollbackFailed("35", e);
					}
					finally
					{
						if (txn != null)
						try
						{
							txn.rollback();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});
			throw wte;
		}
		finally
		{
			if (txn != null)
			txn.rollback();
		}
		if (DEBUG && DebugProperties.isTrace(DeleteManagerEventHandler.class))
		LOG.exit(CLASSNAME, "makeContentsUnrestorable");
	}

	/**
	 * sends e-mail related to persistence problems
	 */
	private static final class Emailer implements TransactionListener
	{
		/**
		 * the subject line of the e-mail
		 */
		private final String subject;

		/**
		 * the container
		 */
		private final WTContainer container;

		/**
		 * the exception
		 */
		private final WTException wte1;

		/**
		 * message for subsequent failures
		 */
		private String messageKey;

		private WTException wte2;

		protected Emailer(final WTContainer container, final String subjectKey,
				final String messageKey, final WTException exception)
		{
			this.container = container;
			this.wte1 = exception;
			this.subject = WTMessage.getLocalizedMessage(RESOURCE, subjectKey,
					null);
			this.messageKey = messageKey;
		}

		protected void rollbackFailed(final String key, final WTException except)
		{
			this.messageKey = key;
			this.wte2 = except;
		}

		public void notifyRollback()
		{
			// Rollback means the compensating step failed. The message includes both the original
			// exception and the failure from the compensating step.
			final String msg = WTMessage.getLocalizedMessage(RESOURCE,
					messageKey, new Object[] {
							IdentityFactory.getDisplayIdentity(container),
							wte1.getLocalizedMessage(),
							wte2.getLocalizedMessage() });
			if (DEBUG && DebugProperties.isReport(this))
			{
				LOG
						.report("DeleteManagerEventHandler --> Failed to rollback delete. Original stacktrace:");
				LOG.exception(wte1, true);
				LOG
						.report("DeleteManagerEventHandler --> Failed to rollback delete. Rollback stacktrace:");
				LOG.exception(wte2, true);
			}
			try
			{
				sendEmail(container, subject, msg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		} // END notifyRollback()

		public void notifyCommit()
		{
			// Commit means the compensating step succeeded. Only the original exception is shown
			// in the message.
			final String msg = WTMessage.getLocalizedMessage(RESOURCE,
					messageKey, new Object[] {
							IdentityFactory.getDisplayIdentity(container),
							wte1.getLocalizedMessage() });
			if (DEBUG && DebugProperties.isReport(this))
			{
				LOG
						.report("DeleteManagerEventHandler --> Successfully rolled back due to exception:");
				LOG.exception(wte1, true);
			}
			try
			{
				sendEmail(container, subject, msg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		} // END notifyCommit()

		/**
		 * sends the e-mail notification
		 */
		void sendEmail(final WTContainer container, final String subject,
				final String message) throws WTException
		{
			final WTDistributionList recips = new WTDistributionList();
			// Mail goes to the container's administrators, and the sender address is taken from
			// the administrator user.
			recips.addPrincipal(container.getAdministratorsReference());
			final SimpleEmailNotification notification = new SimpleEmailNotification(
					recips);
			notification.setSender(((WTUser) SessionHelper.manager
					.getAdministrator()).getEMail());
			notification.setSubject(subject);
			notification.setBody(message);
			NotificationHelper.manager.send(notification);
		}
	} // end class Emailer

	/**
	 * returns the name to be used with the directory service
	 */
	static String getDirectoryName(final WTContainer container)
			throws WTException
	{
		if (DeleteHelper.isMarkedForDelete(container))
		return getMangledName(container);
		return container.getName();
	}

	/**
	 * returns the name to be used with the directory service when the object
	 * is marked for delete
	 */
	private static String getMangledName(final WTContainer container)
			throws WTException
	{
		// For example, a container named "Alpha" whose ID string is "1234" becomes "Alpha~1234".
		return new StringBuffer().append(container.getName()).append(
				MANGLE_SEPARATOR).append(
				PersistenceHelper.getObjectIdentifier(container).idAsString())
				.toString();
	}

	/**
	 * mangles the container name using its ID to guarantee uniqueness in the
	 * organization
	 */
	private static void updateDirectoryName(final WTContainer container)
	throws WTException
	{
		final DirectorySubtree subtree = WTContainerHelper.service
				.getSubtree(container);
		Object[] values = subtree.getPath();

		// The rename only happens when the last element of the path is a
		// DirectoryInfrastructureNode; any other subtree is left as it is.
		if (values[values.length - 1] instanceof DirectoryInfrastructureNode)
		{
			String oldName;
			String newName;
			if (DeleteHelper.isMarkedForDelete(container))
			{
				oldName = container.getName();
				newName = getMangledName(container);
			}
			else
			{
				oldName = getMangledName(container);
				newName = container.getName();
			}
			// The last element is dropped so the lookup and the rename run in the parent node. For
			// example, a path [a, b, c] becomes [a, b].
			final Object[] newPath = new Object[values.length - 1];
			System.arraycopy(values, 0, newPath, 0, newPath.length);
			// This changes the path on the subtree object returned by getSubtree.
			subtree.setPath(newPath);
			final DirectoryContextProvider dcp = OrganizationServicesHelper.manager
					.newDirectoryContextProvider(subtree);
			// If a node with the target name already exists, nothing is renamed. This keeps a
			// repeated mark or restore from failing on a node that was already renamed.
			if (OrganizationServicesHelper.manager.getNode(newName, dcp) != null)
			return;
			final DirectoryInfrastructureNode d = new DirectoryInfrastructureNode(oldName, dcp);
			// The directory rename runs without access checks, and the previous enforcement
			// setting is restored even if the rename throws.
			boolean enforce = SessionServerHelper.manager
					.setAccessEnforced(false);
			try
			{
				OrganizationServicesHelper.manager.rename(d, newName);
			}
			finally
			{
				SessionServerHelper.manager.setAccessEnforced(enforce);
			}
		}
	} // END updateDirectoryName()
} // end DeleteManagerEventHandler.java
