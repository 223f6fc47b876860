package wt.ixb.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import wt.ChildJvm;
import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.fc.Persistable;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.ControlBranch;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;

/**
 * Runs IXBVersionHelper as the README does, in its own JVM with the ixb debug output on: it prints the iteration
 * identifier reached after each number of increments of a new series. With the services started in this JVM, a stored
 * part at iteration 1 iterated to the target iteration 3 of its own version gets iteration 3.
 */
public class IXBVersionHelperTest {

	@Test
	public void printsIterationSeries() throws Exception {
		String out = new ChildJvm(null).run("-Dwt.ixb.util.debug=true", IXBVersionHelper.class.getName());
		assertEquals("0\nIXBVersionHelper: 0=1\nIXBVersionHelper: 1=2\nIXBVersionHelper: 2=3\nIXBVersionHelper: 3=4\n"
				+ "IXBVersionHelper: 10=11\nIXBVersionHelper: 100=101\nIXBVersionHelper: 500=501", out.trim());
	}

	@Test
	public void iteratesToTheTargetIteration() throws Exception {
		InProcessServer.start();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("IxbVersionTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("IxbVersionTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			List<ControlBranch> branches = new ArrayList<ControlBranch>();
			List<Persistable> stored = new ArrayList<Persistable>();
			try {
				WTPart part = InProcessServer.storePart("ixbv", container, cabinet, branches, stored);
				VersionControlHelper.setVersionIdentifier(part, VersionIdentifier.newVersionIdentifier());
				InProcessServer.setSiteContainer(container);
				Versioned next = IXBVersionHelper.iterateOrRevise(part, VersionControlHelper.getVersionIdentifier(part).getSeries(), 3,
						new Boolean[1]);
				assertEquals("3", VersionControlHelper.getIterationIdentifier(next).getValue());
			} finally {
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteStored(stored, branches, cabinet, container);
			}
		} finally {
			InProcessServer.stop();
		}
	}
}
