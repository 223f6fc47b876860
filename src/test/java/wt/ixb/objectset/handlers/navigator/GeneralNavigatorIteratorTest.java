package wt.ixb.objectset.handlers.navigator;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.IxbHelper;
import wt.part.WTPart;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.ControlBranch;

/**
 * A paged navigation whose rule follows a foreign key from a stored part visits the part, then the master the key
 * leads to.
 */
public class GeneralNavigatorIteratorTest {

	@Test
	public void pagedNavigationVisitsTheObjectsAForeignKeyLeadsTo() throws Exception {
		InProcessServer.start();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("NavigatorTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("NavigatorTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			List<ControlBranch> branches = new ArrayList<ControlBranch>();
			List<Persistable> stored = new ArrayList<Persistable>();
			try {
				WTPart part = InProcessServer.storePart("nav", container, cabinet, branches, stored);
				GeneralNavigator navigator = new GeneralNavigator();
				navigator.xmlParameters = IxbHelper.newIxbDocument(new ByteArrayInputStream(("<parameters><schema><rule><for>wt.part.WTPart</for><go>"
						+ "<fromForeignKey><targetClass>wt.part.WTPartMaster</targetClass><getMethodName>getMaster</getMethodName></fromForeignKey>"
						+ "</go></rule></schema></parameters>").getBytes(StandardCharsets.UTF_8)), false);
				navigator.setTopLevelObject(part);
				List<Object> visited = new ArrayList<Object>();
				new GeneralNavigatorIterator(navigator).iteratePerPage(object -> visited.add(PersistenceHelper.getObjectIdentifier(object)), 10);
				assertEquals(2, visited.size());
				assertEquals(PersistenceHelper.getObjectIdentifier(part.getMaster()), visited.get(1));
			} finally {
				InProcessServer.deleteStored(stored, branches, cabinet, container);
			}
		} finally {
			InProcessServer.stop();
		}
	}
}
