package wt.folder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.VersionControlHelper;

/**
 * Runs FixLastModified's server side in this JVM (services started as a method server does) for one part master: its
 * own SQL over the idA2A2, idA3masterReference and latestiterationInfo columns runs through to the report.
 */
public class FixLastModifiedTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void reportRunsOverTheMastersLatestIteration() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("FlmTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("FlmTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			List<Persistable> stored = new ArrayList<Persistable>();
			try {
				WTPart part = WTPart.newWTPart("flm" + System.nanoTime(), "last modified part");
				WTContainerHelper.setContainer(part, WTContainerRef.newWTContainerRef(container));
				FolderHelper.assignLocation(part, cabinet);
				WTPartMaster master = (WTPartMaster) part.getMaster();
				PersistenceServerHelper.manager.insert(master);
				stored.add(master);
				VersionControlHelper.setIterationIdentifier(part, IterationIdentifier.newIterationIdentifier());
				PersistenceServerHelper.manager.insert(part);
				stored.add(0, part);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				PrintStream console = System.out;
				System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
				try {
					FixLastModified.fixUpCorruptTimestamps("MASTER", "NOUPDATE", "DEBUG", "WTPartMaster",
							Long.toString(PersistenceHelper.getObjectIdentifier(master).getId()));
				} finally {
					System.setOut(console);
				}
				String report = out.toString(StandardCharsets.UTF_8);
				assertFalse(report, report.contains("Can't access table"));
				assertTrue(report, report.contains("Report-only mode.  Found 0 iterations in 0 objects"));
			} finally {
				for (Persistable object : stored)
					PersistenceServerHelper.manager.remove(object);
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	@Test
	public void walksEachBranchFromItsFirstIteration() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("FlmTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("FlmTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			List<Persistable> stored = new ArrayList<Persistable>();
			WTPart part = WTPart.newWTPart("flm" + System.nanoTime(), "last modified part");
			ControlBranch branch = InProcessServer.newBranch(part);
			try {
				WTContainerHelper.setContainer(part, WTContainerRef.newWTContainerRef(container));
				FolderHelper.assignLocation(part, cabinet);
				WTPartMaster master = (WTPartMaster) part.getMaster();
				PersistenceServerHelper.manager.insert(master);
				stored.add(master);
				for (int i = 0; i < 3; i++) {
					if (i > 0) {
						Thread.sleep(2);
						part = (WTPart) VersionControlHelper.service.newIteration(part);
					}
					PersistenceServerHelper.manager.insert(part);
					stored.add(0, part);
				}
				for (Persistable earlier : stored.subList(1, 3)) {
					((WTPart) earlier).getIterationInfo().setLatest(false);
					PersistenceServerHelper.manager.update(earlier, false);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				PrintStream console = System.out;
				System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
				try {
					FixLastModified.fixUpCorruptTimestamps("MASTER", "NOUPDATE", "DEBUG", "WTPartMaster",
							Long.toString(PersistenceHelper.getObjectIdentifier(master).getId()));
				} finally {
					System.setOut(console);
				}
				String report = out.toString(StandardCharsets.UTF_8);
				assertTrue(report, report.contains("Report-only mode.  Found 0 iterations in 0 objects"));
			} finally {
				for (Persistable object : stored)
					PersistenceServerHelper.manager.remove(object);
				InProcessServer.removeBranch(PersistenceHelper.getObjectIdentifier(branch).getId());
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}
}
