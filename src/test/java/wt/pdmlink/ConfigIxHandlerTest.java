package wt.pdmlink;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceServerHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.inf.template.ContainerTemplateServerHelper;
import wt.projmgmt.execution.ProjectPlan;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.xml.XMLLob;

/**
 * A library's and a product's template business XML, imported by the container template service, go through the
 * registered LibConfigIxHandler and ProdConfigIxHandler, which hand their projectPlan element to ProjectPlanIxHandler:
 * the plan is stored in the container.
 */
public class ConfigIxHandlerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void importsThePlanOfALibraryTemplate() throws Exception {
		importsThePlan(new WTLibrary(), "LibraryConfig");
	}

	@Test
	public void importsThePlanOfAProductTemplate() throws Exception {
		importsThePlan(new PDMLinkProduct(), "ProductConfig");
	}

	private static void importsThePlan(WTContainer container, String tag) throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			PersistenceServerHelper.manager.insert(container);
			try {
				XMLLob lob = XMLLob.newXMLLob();
				lob.setEncoding("UTF-8");
				lob.setContents("<!DOCTYPE " + tag + " [<!ELEMENT " + tag + " (BaseProductData, OrgStructure, projectPlan)>"
						+ "<!ELEMENT BaseProductData EMPTY><!ELEMENT OrgStructure EMPTY><!ELEMENT projectPlan (executionInfo)>"
						+ "<!ELEMENT executionInfo (name)><!ELEMENT name (#PCDATA)>]>"
						+ "<" + tag + "><BaseProductData/><OrgStructure/>"
						+ "<projectPlan><executionInfo><name>Plan</name></executionInfo></projectPlan></" + tag + ">");
				ContainerTemplateServerHelper.service.importBusinessXML(WTContainerRef.newWTContainerRef(container), lob);
				ProjectPlan plan = (ProjectPlan) ProductIXUtils.getPlans(container).nextElement();
				assertEquals("Plan", plan.getName());
				PersistenceServerHelper.manager.remove(plan);
			} finally {
				PersistenceServerHelper.manager.remove(container);
			}
		}
	}
}
