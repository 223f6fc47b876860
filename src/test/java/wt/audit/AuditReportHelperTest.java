package wt.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.content.ContentException;
import wt.content.ContentHelper;
import wt.content.DataFormat;
import wt.doc.WTDocument;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.WTContainer;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.query.template.ReportTemplate;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Stores an audit event and writes an audit report (XML format) whose query (QML) selects the events of the
 * event's target, given as a report parameter. A scheduled run of a saved report spec stores the report as a document
 * of the spec's container; the data formats NONE and Unknown of the Foundation load are stored for the run where the
 * database has none.
 */
public class AuditReportHelperTest {

	private static final List<DataFormat> formats = new ArrayList<DataFormat>();

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
		for (String name : new String[] { "NONE", "Unknown" }) {
			try {
				ContentHelper.service.getFormatByName(name);
			} catch (ContentException absent) {
				DataFormat format = DataFormat.newDataFormat(name);
				format.setMimeType("x-unknown/x-unknown");
				formats.add((DataFormat) PersistenceHelper.manager.store(format));
			}
		}
	}

	@AfterClass
	public static void stopServices() throws Exception {
		for (DataFormat format : formats)
			PersistenceHelper.manager.delete(format);
		InProcessServer.stop();
	}

	@Test
	public void reportSelectsTheEventsOfTheTargetParameter() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ObjectReference target = ObjectReference.newObjectReference(SessionHelper.manager.getPrincipal());
			AuditEvent event = AuditEvent.newAuditEvent();
			event.setEventType(AuditEventType.VIEW_PROPERTIES);
			event.setEventTime(new Timestamp(System.currentTimeMillis()));
			event.setUserReference(SessionHelper.manager.getPrincipalReference());
			event.setTargetReference(target);
			event.setNumberOfEvents(7);
			event = (AuditEvent) PersistenceHelper.manager.store(event);
			try {
				ReportTemplate template = ReportTemplate.newReportTemplate();
				template.setName("audit");
				template.setXml("<qml bypassAccessControl=\"false\"><parameter name=\"target\" type=\"java.lang.Long\"/>"
						+ "<statement><query><select><column alias=\"E\" heading=\"Event count\">numberOfEvents</column></select>"
						+ "<from><table alias=\"E\">wt.audit.AuditEvent</table></from>"
						+ "<where><condition><operand><column alias=\"E\">targetReference.key.id</column></operand>"
						+ "<operator type=\"equal\"/><operand><parameterTarget name=\"target\"/></operand></condition></where>"
						+ "</query></statement></qml>");
				Hashtable params = new Hashtable();
				params.put("target", String.valueOf(target.getKey().getId()));
				params.put("delegateName", "XML");
				StringWriter writer = new StringWriter();
				AuditReportHelper.generateReport(template, params, Locale.US, writer, null);
				String report = writer.toString().replaceAll("\\s", "");
				assertTrue(report, report.contains(">Eventcount</heading><rowidx=\"0\"><Event_count>7</Event_count></row></result>"));
			} finally {
				PersistenceHelper.manager.delete(event);
			}
		}
	}

	@Test
	public void reportWithALiveDataTypeAndNoColumnsKeepsItsQuery() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ReportTemplate template = ReportTemplate.newReportTemplate();
			template.setName("audit");
			template.setXml("<qml bypassAccessControl=\"false\"><statement><query><select><column alias=\"E\" heading=\"Event count\">numberOfEvents</column>"
					+ "</select><from><table alias=\"E\">wt.audit.AuditEvent</table></from></query></statement></qml>");
			Hashtable params = new Hashtable();
			params.put("delegateName", "XML");
			params.put(AuditReportHelper.PARAMETER_LIVEDATA_TYPE, "WTPart");
			StringWriter writer = new StringWriter();
			AuditReportHelper.generateReport(template, params, Locale.US, writer, null);
			String report = writer.toString().replaceAll("\\s", "");
			assertTrue(report, report.contains(">Eventcount</heading>"));
		}
	}

	private static String scheduledRun(String reportName) throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("AuditSchedule" + System.nanoTime());
			WTContainer container = cabinet.getContainer();
			container.setDefaultCabinet(cabinet);
			PersistenceHelper.manager.modify(container);
			AuditReportSpec spec = AuditReportSpec.newAuditReportSpec();
			spec.setName(reportName);
			spec.setXml("<qml bypassAccessControl=\"false\"><statement><query><select><column alias=\"E\" heading=\"Event count\">numberOfEvents</column>"
					+ "</select><from><table alias=\"E\">wt.audit.AuditEvent</table></from></query></statement></qml>");
			spec.setContainerReference(cabinet.getContainerReference());
			spec.setDomainRef(container.getDomainRef());
			FolderHelper.assignLocation(spec, cabinet);
			spec = (AuditReportSpec) PersistenceHelper.manager.store(spec);
			AuditReportHelper.generateScheduleReport(PersistenceHelper.getObjectIdentifier(spec), "XML");
			spec = (AuditReportSpec) PersistenceHelper.manager.refresh(spec);
			return ((WTDocument) spec.getDocumentObjRef().getObject()).getName();
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void aScheduledRunOfAReportNamedWithASlash() throws Exception {
		assertEquals("Sales/Marketing", scheduledRun("Sales/Marketing"));
	}

	@Test
	public void aReportThatWasNeverScheduledIsDeleted() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("AuditDelete" + System.nanoTime());
			AuditReportSpec spec = AuditReportSpec.newAuditReportSpec();
			spec.setName("Unscheduled");
			spec.setXml("<qml bypassAccessControl=\"false\"><statement><query><select><column alias=\"E\" heading=\"Event count\">numberOfEvents</column>"
					+ "</select><from><table alias=\"E\">wt.audit.AuditEvent</table></from></query></statement></qml>");
			spec.setContainerReference(cabinet.getContainerReference());
			spec.setDomainRef(cabinet.getContainer().getDomainRef());
			FolderHelper.assignLocation(spec, cabinet);
			ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(PersistenceHelper.manager.store(spec));
			MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
			assertTrue(AuditReportHelper.deleteReport(oid));
			try {
				PersistenceHelper.manager.refresh(oid);
				fail("the report is still stored");
			}
			catch (ObjectNoLongerExistsException expected) {
			}
		}
		finally {
			MethodContext.getContext().remove(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void theScheduleOfADeletedReportWithoutScheduleIsDeleted() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			assertTrue(AuditReportHelper.deleteReportSchedule(ObjectIdentifier.newObjectIdentifier(AuditReportSpec.class.getName(), Long.MAX_VALUE)));
		}
	}
}
