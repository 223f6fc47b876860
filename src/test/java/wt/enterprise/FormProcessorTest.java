package wt.enterprise;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.enterprise.tabularresults.DataFormatService;
import wt.enterprise.tabularresults.TableFormatService;
import wt.fc.ObjectIdentifier;
import wt.inf.container.WTContainerRef;

/**
 * Requests form results through the HTTP gateway's wt.enterprise.FormProcessor/processForm: a result without a status
 * answers the success page with its contextual message, a fatal status the error page.
 */
public class FormProcessorTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void gatewayServesFormResultPages() throws Exception {
		String page = InProcessServer.gatewayPage("/wt.enterprise.FormProcessor/processForm", "Class=wt.doc.WTDocument&ContextualMessage=Saved%20%3Cdoc%3E");
		assertTrue(page, page.startsWith("Status: 200"));
		assertTrue(page, page.contains("<H2>Saved &lt;doc&gt;</H2>"));

		String error = InProcessServer.gatewayPage("/wt.enterprise.FormProcessor/processForm", "Class=wt.doc.NoSuchClass");
		assertTrue(error, error.contains("<h2>"));
		assertTrue(error, error.contains("wt.doc.NoSuchClass"));
		assertTrue(error, !error.contains("<H2>"));
	}

	/** The test site has no classic container, so the auto-number check is given a reference standing in for it. */
	@Test
	public void numberFieldOfACreateFormWithOnlyAContextClass() throws Exception {
		Field classicRef = EnterpriseHelper.class.getDeclaredField("classicRef");
		classicRef.setAccessible(true);
		Object saved = classicRef.get(null);
		classicRef.set(null, WTContainerRef.newWTContainerRef(ObjectIdentifier.newObjectIdentifier("wt.inf.library.WTLibrary", 1L)));
		try {
			FormProcessor processor = new FormProcessor();
			processor.setContextClass("wt.doc.WTDocument");
			processor.getState().setFormData(new Properties());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			processor.orgDependentField(null, Locale.US, out);
			assertTrue(out.toString(), out.toString().contains("Number"));
		}
		finally {
			classicRef.set(null, saved);
		}
	}

	@Test
	public void resultTableWithAnotherDataFormatService() throws Exception {
		TableFormatService table = new TableFormatService() {
		};
		table.setDataFormatService(new DataFormatService() {
			public String getTableCell(Object contextObj, Locale locale, Properties params) {
				return "cell of " + contextObj;
			}

			public String objectPropertyName(Object obj, Properties params, Locale loc) {
				return "Heading";
			}

			public String addImage(Object obj, String baseDataEntry) {
				return baseDataEntry;
			}
		});
		table.initTable(new Object[] { "row" }, Locale.US, new String[] { "name" });
		StringWriter out = new StringWriter();
		table.printTable(new Object[] { "row" }, new PrintWriter(out));
		assertTrue(out.toString(), out.toString().contains(">Heading</TH>"));
		assertTrue(out.toString(), out.toString().contains("cell of row"));
	}
}
