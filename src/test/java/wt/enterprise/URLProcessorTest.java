package wt.enterprise;

import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.ControlBranch;

/**
 * Requests wt.enterprise.URLProcessor/URLTemplateAction through the HTTP gateway with an action that has no processor and
 * with an object that isn't there: each answers the error page of URLProcessor.handleException. ObjProps answers the
 * properties page of an object, and processForm (invokeAction after a check-in) the result page of a document applet's operation.
 */
public class URLProcessorTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void failedActionAnswersErrorPage() throws Exception {
		String page = InProcessServer.gatewayPage("/wt.enterprise.URLProcessor/URLTemplateAction", "action=noSuchAction");
		assertTrue(page, page.startsWith("Status: 500"));
		assertTrue(page, page.contains("<p>java.lang.IllegalArgumentException: action=noSuchAction</p>"));

		page = InProcessServer.gatewayPage("/wt.enterprise.URLProcessor/URLTemplateAction", "action=VERSIONHISTORY&oid=OR%3Awt.doc.WTDocument%3A999999999");
		assertTrue(page, page.startsWith("Status: 500"));
		assertTrue(page, page.contains("<title>wt.util.WTRuntimeException</title>"));
	}

	@Test
	public void objPropsShowsObjectProperties() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "ObjProps" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test",
					WTContainerRef.newWTContainerRef(container));
			List<ControlBranch> branches = new ArrayList<ControlBranch>();
			List<Persistable> stored = new ArrayList<Persistable>();
			try {
				WTPart part = InProcessServer.storePart("prop", container, cabinet, branches, stored);
				String oid = URLEncoder.encode(new ReferenceFactory().getReferenceString(part), "UTF-8");
				String page = InProcessServer.gatewayPage("/wt.enterprise.URLProcessor/URLTemplateAction", "action=ObjProps&oid=" + oid);
				assertTrue(page, page.startsWith("Status: 200"));
				assertTrue(page, page.contains("<td>" + part.getNumber() + "</td>"));
				assertTrue(page, page.contains("<td>prop</td>"));
				assertTrue(page, page.contains("<td>" + name + "</td>"));
			} finally {
				InProcessServer.deleteStored(stored, branches, cabinet, container);
			}
		}
	}

	/** The Compare of IterationHistoryDialog: action CompareObjs lists the objects of oid0, oid1 side by side. */
	@Test
	public void compareObjsListsTheObjects() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("CompareTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("CompareTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			List<ControlBranch> branches = new ArrayList<ControlBranch>();
			List<Persistable> stored = new ArrayList<Persistable>();
			try {
				WTPart first = InProcessServer.storePart("first", container, cabinet, branches, stored);
				WTPart second = InProcessServer.storePart("second", container, cabinet, branches, stored);
				ReferenceFactory references = new ReferenceFactory();
				String page = InProcessServer.gatewayPage("/wt.enterprise.URLProcessor/URLTemplateAction", "action=CompareObjs&oid0="
						+ references.getReferenceString(first) + "&oid1=" + references.getReferenceString(second));
				assertTrue(page, page.indexOf("(first)") > 0 && page.indexOf("(first)") < page.indexOf("(second)"));
			}
			finally {
				InProcessServer.deleteStored(stored, branches, cabinet, container);
			}
		}
	}

	@Test
	public void processFormShowsResultMessage() throws Exception {
		String page = InProcessServer.gatewayPage("/wt.enterprise.URLProcessor/processForm", "ResultsMessageRB=wt.clients.doc.DocRB"
				+ "&ResultsMessageKey=44&ResultsMessageParams=no+name&NextContextAction=Create&class=wt.doc.WTDocument");
		assertTrue(page, page.startsWith("Status: 200"));
		assertTrue(page, page.contains("<H2>The document could not be created. no name</H2>"));
	}

	@Test
	public void invokeActionShowsCheckinMessage() throws Exception {
		String page = InProcessServer.gatewayPage("/wt.enterprise.URLProcessor/invokeAction", "ResultsMessageRB=wt.clients.doc.DocRB"
				+ "&ResultsMessageKey=47&ResultsMessageParams=checked+in&NextContextAction=ObjProps&Redirect=true&class=wt.doc.WTDocument");
		assertTrue(page, page.startsWith("Status: 200"));
		assertTrue(page, page.contains("<H2>checked in</H2>"));
	}
}
