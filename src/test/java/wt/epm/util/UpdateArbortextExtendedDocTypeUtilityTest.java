package wt.epm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.Writer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMDocument;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.iba.definition.litedefinition.AttributeOrgDefaultView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.value.StringValue;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTProperties;

/**
 * Starts the services in this JVM (as the method server the program calls) and runs the main of
 * UpdateArbortextExtendedDocTypeUtility, which calls its server side there, over a mapping file that names one stored
 * EPM document: the document gets the value of the file as its PTC_DD_EXTENDED_DOC_TYPE string value, replacing the one
 * it had.
 */
public class UpdateArbortextExtendedDocTypeUtilityTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void replacesTheValueOfTheMappedDocument() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			AttributeOrgDefaultView organizer = IBADefinitionHelper.service.createAttributeOrganizer(
					new AttributeOrgDefaultView("Organizer" + System.nanoTime(), "test", null));
			StringDefView definition = (StringDefView) IBADefinitionHelper.service.createAttributeDefinition(
					new StringDefView("PTC_DD_EXTENDED_DOC_TYPE", "test", organizer));
			EPMDocument doc = EPMDocument.newEPMDocument();
			PersistenceServerHelper.manager.insert(doc);
			long id = PersistenceHelper.getObjectIdentifier(doc).getId();
			File codebase = new File(WTProperties.getLocalProperties().getProperty("wt.home"), "codebase");
			boolean made = codebase.mkdirs();
			File mapping = new File(codebase, "Arbortext_extended_doctype_values.properties");
			try {
				try (Writer out = new FileWriter(mapping)) {
					out.write(id + "=Chapter\n");
				}
				runMain();
				try (Writer out = new FileWriter(mapping)) {
					out.write(id + "=Book\n");
				}
				runMain();
				QueryResult values = values(id);
				assertEquals(1, values.size());
				assertEquals("Book", ((StringValue) values.nextElement()).getValue());
			}
			finally {
				mapping.delete();
				if (made)
					codebase.delete();
				for (QueryResult values = values(id); values.hasMoreElements();)
					PersistenceServerHelper.manager.remove((Persistable) values.nextElement());
				PersistenceServerHelper.manager.remove(doc);
				PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(definition.getObjectID()));
				PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(organizer.getObjectID()));
			}
		}
	}

	private static void runMain() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			UpdateArbortextExtendedDocTypeUtility.main(new String[0]);
		}
		finally {
			System.setOut(out);
		}
		String printed = buffer.toString("UTF-8");
		assertTrue(printed, printed.contains("Utility executed successfully"));
	}

	private static QueryResult values(long id) throws Exception {
		QuerySpec spec = new QuerySpec(StringValue.class);
		spec.appendWhere(new SearchCondition(StringValue.class, "theIBAHolderReference.key.id", SearchCondition.EQUAL, Long.valueOf(id)),
				new int[] { 0 });
		return PersistenceServerHelper.manager.query(spec);
	}
}
