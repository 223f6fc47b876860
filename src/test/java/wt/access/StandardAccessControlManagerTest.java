package wt.access;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.doc.WTDocument;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTHashSet;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.session.SessionServerHelper;

/**
 * With a security label configured whose value any user may change, a user who has no modify-security-labels permission
 * on a document is told that the labels of a collection holding that document are not editable.
 */
public class StandardAccessControlManagerTest {

	private static File configuration;

	@BeforeClass
	public static void startServices() throws Exception {
		configuration = File.createTempFile("securityLabelsConfiguration", ".xml");
		Files.write(configuration.toPath(), ("<SecurityLabelsConfiguration enabled=\"true\">"
				+ "<SecurityLabel name=\"EXPORT\" enabled=\"true\">"
				+ "<SecurityLabelValue name=\"OPEN\" enabled=\"true\"><UnrestrictedPrincipal>Administrators</UnrestrictedPrincipal>"
				+ "<EvaluatorClass>" + Unrestricted.class.getName() + "</EvaluatorClass></SecurityLabelValue>"
				+ "</SecurityLabel></SecurityLabelsConfiguration>").getBytes(StandardCharsets.UTF_8));
		System.setProperty("wt.access.configuration.securityLabelsConfigurationFile", configuration.getPath());
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
		configuration.delete();
	}

	@Test
	public void labelsOfACollectionAreNotEditableWithoutThePermission() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("EditableLabels" + System.nanoTime());
			WTDocument doc = WTDocument.newWTDocument();
			doc.setNumber("EditableLabels" + System.nanoTime());
			doc.setName(doc.getNumber());
			doc.setSecurityLabels(SecurityLabels.newSecurityLabels("1,EXPORT=OPEN"));
			WTContainerHelper.setContainer(doc, cabinet.getContainerReference());
			FolderHelper.assignLocation(doc, cabinet);
			doc = (WTDocument) PersistenceHelper.manager.store(doc);
			WTUser user = WTUser.newWTUser("labels" + System.nanoTime());
			user.setLast(user.getName());
			user = (WTUser) OrganizationServicesHelper.manager.createPrincipal(user);
			SessionServerHelper.manager.setAccessEnforced(true);
			assertEquals(Collections.singletonMap("EXPORT", Boolean.FALSE),
					AccessControlServerHelper.manager.getEditableStatusForSecurityLabels(user, new WTHashSet(Collections.singleton(doc))));
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(false);
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	/** Lets every user change the label value that names it, so only the permission can make the labels not editable. */
	public static class Unrestricted extends DefaultUnrestrictedPrincipalEvaluator {

		@Override
		public boolean isAllowedToModifySecurityLabelValue(WTPrincipal user, SecurityLabeled object, String label, String value) {
			return true;
		}
	}
}
