package wt.ixb.epm.handlers.forclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.build.BuildHelper;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.ExportImport;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.vc.config.LatestConfigSpec;

/**
 * A build rule from a CAD document to a part exports through the export service (Exporter, ExpImpForEPMBuildRule with
 * its source and target ufids, versions and build type) and, once deleted, imports back between the same document and
 * part through the import service; imported again, it finds the rule and adds none. The build history that building the
 * part leaves (ExpImpForEPMBuildHistory) exports and imports back the same way.
 */
public class ExpImpForEPMBuildRuleTest {

	private WTContainerRef containerRef;
	private EPMDocument document;
	private WTPart part;

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void buildRuleExportsAndImportsBetweenItsDocumentAndPart() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			documentAndPart();
			EPMBuildRule rule = EPMBuildRule.newEPMBuildRule(document, part, 5);
			PersistenceServerHelper.manager.insert(rule);

			File jar = exported(rule, "<buildType>5</buildType>");
			PersistenceServerHelper.manager.remove(rule);
			File again = File.createTempFile("ixb", ".jar");
			Files.copy(jar.toPath(), again.toPath(), StandardCopyOption.REPLACE_EXISTING);
			imported(jar);
			QueryResult rules = PersistenceHelper.manager.navigate(document, EPMBuildRule.BUILD_TARGET_ROLE, EPMBuildRule.class, false);
			assertEquals(1, rules.size());
			EPMBuildRule back = (EPMBuildRule) rules.nextElement();
			assertTrue(PersistenceHelper.isEquivalent(part, back.getBuildTarget()));
			assertEquals(5, back.getBuildType());

			imported(again);
			assertEquals(1, PersistenceHelper.manager.navigate(document, EPMBuildRule.BUILD_TARGET_ROLE, EPMBuildRule.class, false).size());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void buildHistoryOfABuiltPartExportsAndImports() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			documentAndPart();
			PersistenceServerHelper.manager.insert(EPMBuildRule.newEPMBuildRule(document, part, 1));
			WTPart built = (WTPart) BuildHelper.service.buildTarget(part, new LatestConfigSpec());
			QueryResult histories = PersistenceHelper.manager.navigate(built, EPMBuildHistory.BUILT_BY_ROLE, EPMBuildHistory.class, false);
			assertEquals(1, histories.size());
			EPMBuildHistory history = (EPMBuildHistory) histories.nextElement();

			File jar = exported(history, "<buildTarget><ObjectReference>");
			PersistenceServerHelper.manager.remove(history);
			imported(jar);
			histories = PersistenceHelper.manager.navigate(built, EPMBuildHistory.BUILT_BY_ROLE, EPMBuildHistory.class, false);
			assertEquals(1, histories.size());
			assertTrue(PersistenceHelper.isEquivalent(document, ((EPMBuildHistory) histories.nextElement()).getBuiltBy()));
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	private void documentAndPart() throws Exception {
		Cabinet cabinet = InProcessServer.siteCabinet("BuildRuleIxb" + System.nanoTime());
		containerRef = cabinet.getContainerReference();
		String number = "B" + System.nanoTime();
		EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
		master.setNumber(number);
		master.setName(number);
		master.setCADName(number + ".prt");
		master.setContainerReference(containerRef);
		master = (EPMDocumentMaster) PersistenceHelper.manager.store(master);
		document = EPMDocument.newEPMDocument();
		document.setMaster(master);
		InProcessServer.newBranch(document);
		WTContainerHelper.setContainer(document, containerRef);
		FolderHelper.assignLocation(document, cabinet);
		PersistenceServerHelper.manager.insert(document);
		part = WTPart.newWTPart("P" + System.nanoTime(), "part");
		WTContainerHelper.setContainer(part, containerRef);
		FolderHelper.assignLocation(part, cabinet);
		part = (WTPart) PersistenceHelper.manager.store(part);
	}

	private File exported(Persistable link, String expected) throws Exception {
		return ExportImport.exported(link, containerRef, "<" + link.getClass().getSimpleName() + ">", expected);
	}

	private void imported(File jar) throws Exception {
		ExportImport.importedWell(jar, containerRef);
	}
}
