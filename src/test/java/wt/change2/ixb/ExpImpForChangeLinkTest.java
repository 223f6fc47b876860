package wt.change2.ixb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wt.ixb.clientAccess.ExportImport.exported;
import static wt.ixb.clientAccess.ExportImport.imported;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.change2.AffectedActivityData;
import wt.change2.ChangeHelper2;
import wt.change2.ChangeRecord2;
import wt.change2.HangingChangeLink;
import wt.change2.ReportedAgainst;
import wt.change2.ResearchedBy;
import wt.change2.WTChangeActivity2;
import wt.change2.WTChangeIssue;
import wt.change2.WTChangeProposal;
import wt.change2.WTChangeRequest2;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.CabinetReference;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.preference.PreferenceDefinition;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;

/**
 * A change link (ResearchedBy, from a change request to the proposal that researches it) exports through the export
 * service with the ufids of its ends (ExpImpForChangeLink) and, once deleted, imports back between the same request and
 * proposal, which the importer finds by those ufids in the target container. With the proposal gone, the import fails with
 * the link's own message. A ReportedAgainst link from a change issue to the part it is reported against (a Changeable2)
 * exports with the part's ufid and imports back to the part. A hanging change link from a change task to a part exports
 * with the ufids of the part and of the link it was made from and, once deleted, imports back with that original link. A
 * change record and the affected data link from a change task to a part export and import back with their attributes.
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
			Cabinet cabinet = InProcessServer.siteCabinet("ChangeIxb" + System.nanoTime());
			WTContainerRef containerRef = cabinet.getContainerReference();
			WTChangeRequest2 request = (WTChangeRequest2) store(new WTChangeRequest2(), cabinet);
			WTChangeProposal proposal = (WTChangeProposal) store(new WTChangeProposal(), cabinet);
			ResearchedBy link = (ResearchedBy) PersistenceHelper.manager.store(ResearchedBy.newResearchedBy(request, proposal));

			File jar = exported(link, containerRef, "<researches><ObjectReference><ufid>wt.change2.WTChangeRequest2:");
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

	@Test
	public void reportedAgainstLinkOfAnIssueExportsAndImportsToThePart() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteCabinet("ChangeIxb" + System.nanoTime());
			WTChangeIssue issue = (WTChangeIssue) store(new WTChangeIssue(), cabinet);
			WTPart part = (WTPart) store(WTPart.newWTPart("ixb" + System.nanoTime(), "bracket"), cabinet);
			ReportedAgainst link = (ReportedAgainst) PersistenceHelper.manager.store(ReportedAgainst.newReportedAgainst(part, issue));
			File jar = exported(link, cabinet.getContainerReference(), "<reported><ObjectReference><ufid>wt.part.WTPart:");
			PersistenceHelper.manager.delete(link);
			IXBExpImpStatus imported = imported(jar, cabinet.getContainerReference());
			assertTrue(imported.getMessages().toString(), imported.getOutcome());
			QueryResult links = PersistenceHelper.manager.navigate(part, ReportedAgainst.CHANGE_ISSUE_ROLE, ReportedAgainst.class, true);
			assertTrue(links.size() == 1 && PersistenceHelper.isEquivalent(issue, (WTChangeIssue) links.nextElement()));
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void changeRecordAndAffectedDataOfAChangeTaskExportAndImportToThePartWithTheirAttributes() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteCabinet("ChangeIxb" + System.nanoTime());
			WTChangeActivity2 task = task(cabinet);
			WTPart part = (WTPart) store(WTPart.newWTPart("ixb" + System.nanoTime(), "bracket"), cabinet);
			ChangeRecord2 record = ChangeRecord2.newChangeRecord2(part, task);
			record.setDescription("bracket resized");
			record = (ChangeRecord2) PersistenceHelper.manager.store(record);
			AffectedActivityData affected = AffectedActivityData.newAffectedActivityData(part, task);
			affected.setDispositionComments("use up stock");
			affected = (AffectedActivityData) PersistenceHelper.manager.store(affected);
			File jar = exported(record, cabinet.getContainerReference(), "<changeRecord><ObjectReference><ufid>wt.change2.WTChangeActivity2:",
					"<changed><ObjectReference><ufid>wt.part.WTPart:", "<description>bracket resized</description>");
			File affectedJar = exported(affected, cabinet.getContainerReference(), "<affected><ObjectReference><ufid>wt.part.WTPart:",
					"<dispositionComments>use up stock</dispositionComments>");
			PersistenceHelper.manager.delete(record);
			PersistenceHelper.manager.delete(affected);
			for (File each : new File[] { jar, affectedJar }) {
				IXBExpImpStatus imported = imported(each, cabinet.getContainerReference());
				assertTrue(imported.getMessages().toString(), imported.getOutcome());
			}
			QueryResult links = PersistenceHelper.manager.navigate(task, ChangeRecord2.CHANGEABLE2_ROLE, ChangeRecord2.class, false);
			assertEquals(1, links.size());
			ChangeRecord2 back = (ChangeRecord2) links.nextElement();
			assertTrue(PersistenceHelper.isEquivalent(part, back.getChangeable2()));
			assertEquals("bracket resized", back.getDescription());
			links = PersistenceHelper.manager.navigate(task, AffectedActivityData.CHANGEABLE2_ROLE, AffectedActivityData.class, false);
			assertEquals(1, links.size());
			AffectedActivityData affectedBack = (AffectedActivityData) links.nextElement();
			assertTrue(PersistenceHelper.isEquivalent(part, affectedBack.getChangeable2()));
			assertEquals("use up stock", affectedBack.getDispositionComments());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void hangingChangeLinkOfAChangeTaskExportsAndImportsWithItsOriginalLink() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteCabinet("ChangeIxb" + System.nanoTime());
			PersistenceHelper.manager.store(PreferenceDefinition.newPreferenceDefinition(ChangeHelper2.hangingChangePrefString, "true", Boolean.class));
			WTChangeActivity2 task = task(cabinet);
			WTPart part = (WTPart) store(WTPart.newWTPart("ixb" + System.nanoTime(), "bracket"), cabinet);
			HangingChangeLink original = (HangingChangeLink) PersistenceHelper.manager.store(HangingChangeLink.newHangingChangeLink(part, task(cabinet)));
			HangingChangeLink link = HangingChangeLink.newHangingChangeLink(part, task);
			link.setOriginalLink(ObjectReference.newObjectReference(original));
			link = (HangingChangeLink) PersistenceHelper.manager.store(link);
			File jar = exported(link, cabinet.getContainerReference(), "<changed><ObjectReference><ufid>wt.part.WTPart:",
					"<originalLink><ObjectReference><ufid>" + PersistenceHelper.getObjectIdentifier(original) + "|");
			PersistenceHelper.manager.delete(link);
			IXBExpImpStatus imported = imported(jar, cabinet.getContainerReference());
			assertTrue(imported.getMessages().toString(), imported.getOutcome());
			QueryResult links = PersistenceHelper.manager.navigate(task, HangingChangeLink.CHANGEABLE_ROLE, HangingChangeLink.class, false);
			assertEquals(1, links.size());
			HangingChangeLink back = (HangingChangeLink) links.nextElement();
			assertTrue(PersistenceHelper.isEquivalent(original, back.getOriginalLink().getObject()) && PersistenceHelper.isEquivalent(part, back.getChangeable()));
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	private static WTChangeActivity2 task(Cabinet cabinet) throws Exception {
		WTChangeActivity2 task = WTChangeActivity2.newWTChangeActivity2();
		task.setCabinet(CabinetReference.newCabinetReference(cabinet));
		return (WTChangeActivity2) store(task, cabinet);
	}

	private static Persistable store(WTContained item, Cabinet cabinet) throws Exception {
		WTContainerHelper.setContainer(item, cabinet.getContainerReference());
		if (item instanceof Foldered)
			FolderHelper.assignLocation((Foldered) item, cabinet);
		return PersistenceHelper.manager.store(item);
	}
}
