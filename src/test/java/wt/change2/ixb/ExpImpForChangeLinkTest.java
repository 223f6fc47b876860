package wt.change2.ixb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.change2.ResearchedBy;
import wt.change2.VersionableChangeItem;
import wt.change2.WTChangeProposal;
import wt.change2.WTChangeRequest2;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * A change link (ResearchedBy, from a change request to the proposal that researches it) exports through the export
 * service with the ufids of its ends (ExpImpForChangeLink) and, once deleted, imports back between the same request and
 * proposal, which the importer finds by those ufids in the target container. With the proposal gone, the import fails with
 * the link's own message.
 */
public class ExpImpForChangeLinkTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void researchedByLinkExportsAndImportsBetweenRequestAndProposal() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("ChangeIxb" + System.nanoTime());
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("System", container.getDefaultDomainReference(), "test", containerRef);
			InProcessServer.setSiteContainer(container);
			WTChangeRequest2 request = (WTChangeRequest2) store(new WTChangeRequest2(), cabinet);
			WTChangeProposal proposal = (WTChangeProposal) store(new WTChangeProposal(), cabinet);
			ResearchedBy link = (ResearchedBy) PersistenceHelper.manager.store(ResearchedBy.newResearchedBy(request, proposal));

			IXBExpImpStatus status = IXBHelper.service.exportObjects(containerRef,
					new String[] { PersistenceHelper.getObjectIdentifier(link).toString() }, new ObjectExportParameters());
			assertTrue(status.getMessages().toString(), status.getOutcome());
			File jar = ((IXBStreamer) status.getStreamer()).getFile();
			String exported = "";
			try (ZipFile zip = new ZipFile(jar)) {
				for (ZipEntry entry : Collections.list(zip.entries()))
					if (entry.getName().endsWith(".xml"))
						exported += new String(zip.getInputStream(entry).readAllBytes(), "UTF-8");
			}
			assertTrue(exported, exported.contains("<ResearchedBy>") && exported.contains("<researches><ObjectReference><ufid>wt.change2.WTChangeRequest2:"));
			PersistenceHelper.manager.delete(link);

			File again = File.createTempFile("ixb", ".jar");
			Files.copy(jar.toPath(), again.toPath(), StandardCopyOption.REPLACE_EXISTING);
			IXBExpImpStatus imported = imported(jar, containerRef);
			assertTrue(imported.getMessages().toString(), imported.getOutcome());
			QuerySpec query = new QuerySpec(ResearchedBy.class);
			query.appendWhere(new SearchCondition(ResearchedBy.class, "roleAObjectRef.key.id", new long[] { PersistenceHelper.getObjectIdentifier(request).getId() }),
					new int[] { 0 });
			QueryResult links = PersistenceHelper.manager.find(query);
			assertEquals(1, links.size());
			ResearchedBy back = (ResearchedBy) links.nextElement();
			assertTrue(PersistenceHelper.isEquivalent(proposal, back.getResearchedBy()));

			PersistenceHelper.manager.delete(back);
			PersistenceHelper.manager.delete(proposal);
			imported = imported(again, containerRef);
			assertFalse(imported.getOutcome());
			assertTrue(imported.getMessages().toString(), imported.getMessages().toString().contains("An object of the ResearchedBy link was not found"));
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	private static IXBExpImpStatus imported(File jar, WTContainerRef containerRef) throws Exception {
		IXBExpImpStatus imported = IXBHelper.service.doImport(containerRef, null, new IXBStreamer(jar, "stream_to_server"), false, null, false, false, null,
				null, null, Locale.US);
		jar.delete();
		return imported;
	}

	private static VersionableChangeItem store(VersionableChangeItem item, Cabinet cabinet) throws Exception {
		WTContainerHelper.setContainer((WTContained) item, cabinet.getContainerReference());
		if (item instanceof Foldered)
			FolderHelper.assignLocation((Foldered) item, cabinet);
		return (VersionableChangeItem) PersistenceHelper.manager.store(item);
	}
}
