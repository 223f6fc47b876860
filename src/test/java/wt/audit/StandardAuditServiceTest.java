package wt.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlSurrogateMaster;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.org.WTPrincipalReference;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM; the audit service reads configAudit.xml (auditing off)
 * and records two events of one user on one object within an activity period as one audit event counted twice.
 */
public class StandardAuditServiceTest {

	private static final AuditService SERVICE = ServiceFactory.getService(AuditService.class);

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void eventsOfOnePeriodAreCountedInOneRecord() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(SERVICE) instanceof StandardAuditService);
		assertFalse(SERVICE.isAuditEnabled());
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			AccessControlSurrogateMaster target = (AccessControlSurrogateMaster) PersistenceHelper.manager
					.store(AccessControlSurrogateMaster.newAccessControlSurrogateMaster());
			ObjectReference ref = ObjectReference.newObjectReference(target);
			WTPrincipalReference user = SessionHelper.manager.getPrincipalReference();
			try {
				SERVICE.createAuditEvent(AuditEventType.VIEW_PROPERTIES, user, ref);
				SERVICE.createAuditEvent(AuditEventType.VIEW_PROPERTIES, user, ref);
				QueryResult events = SERVICE.getAuditEvents(new AuditPeriod(), ref, AuditEventType.VIEW_PROPERTIES, user);
				assertEquals(1, events.size());
				AuditEvent event = (AuditEvent) events.nextElement();
				assertEquals(2, event.getNumberOfEvents());
				assertEquals(event.getEventTime(), SERVICE.getLastEventTime(AuditEventType.VIEW_PROPERTIES, user, ref));
			}
			finally {
				SERVICE.deleteAuditEvents(new AuditPeriod(), ref, AuditEventType.VIEW_PROPERTIES);
				QuerySpec last = new QuerySpec(LastAuditEvent.class);
				last.appendWhere(new SearchCondition(LastAuditEvent.class, "targetReference.key", "=", ref.getObjectId()), new int[] { 0 });
				for (QueryResult qr = PersistenceHelper.manager.find(last); qr.hasMoreElements();) {
					PersistenceHelper.manager.delete((LastAuditEvent) qr.nextElement());
				}
				PersistenceHelper.manager.delete(target);
			}
		}
	}
}
