package wt.audit;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.query.template.ReportTemplate;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Stores an audit event and writes an audit report (XML format) whose query (QML) selects the events of the
 * event's target, given as a report parameter.
 */
public class AuditReportHelperTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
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
}
