package wt.ixb.handlers.netmarkets;

import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.facade.ixb.IxbDocument;
import wt.fc.PersistenceServerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.ixb.publicforapps.IxbHelper;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * A projectMember element imports into a library, a team-managed container that is neither a project nor a product;
 * a library with no team yet takes no member.
 */
public class NMProjectMembershipIXHandlerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void aMemberImportsIntoALibrary() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTLibrary library = new WTLibrary();
			PersistenceServerHelper.manager.insert(library);
			String xml = "<projectMember><Role roleType=\"MEMBERS\"/></projectMember>";
			IxbDocument document = IxbHelper.newIxbDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false);
			assertNull(new NMProjectMembershipIXHandler().createObject(document,
					IxbHelper.newImporter(null, WTContainerRef.newWTContainerRef(library), IxbHelper.STANDARD_DTD, document, false, true)));
		}
		finally {
			transaction.rollback();
		}
	}
}
