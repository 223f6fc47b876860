package wt.aum.ixb.handlers.forclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wt.ixb.clientAccess.ExportImport.exported;
import static wt.ixb.clientAccess.ExportImport.imported;
import static wt.ixb.clientAccess.ExportImport.importedWell;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.aum.AlternateUnitLink;
import wt.aum.AlternateUnitOfMeasure;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.part.QuantityUnit;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pom.Transaction;
import wt.session.SessionContext;

/**
 * An alternate unit link from a part master to its alternate unit exports with the master's ufid and container path,
 * the alternate unit's ufid and its conversion (ExpImpForAlternateUnitLinkAttr); removed, it imports back between the
 * master and the unit found by their ufids; found with another conversion, the unit stops the import with its own message.
 */
public class ExpImpForAlternateUnitLinkTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void alternateUnitLinkExportsAndImportsWithItsConversion() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("AumIxb" + System.nanoTime());
			WTContainerRef containerRef = cabinet.getContainerReference();
			WTPart part = WTPart.newWTPart("aum" + System.nanoTime(), "bracket");
			WTContainerHelper.setContainer(part, containerRef);
			FolderHelper.assignLocation(part, cabinet);
			part = (WTPart) PersistenceHelper.manager.store(part);
			WTPartMaster master = (WTPartMaster) part.getMaster();
			AlternateUnitOfMeasure kilograms = new AlternateUnitOfMeasure();
			kilograms.setUnit(QuantityUnit.toQuantityUnit("kg"));
			kilograms.setNumerator(2);
			kilograms = (AlternateUnitOfMeasure) PersistenceHelper.manager.store(kilograms);
			AlternateUnitLink link = (AlternateUnitLink) PersistenceHelper.manager.store(AlternateUnitLink.newAlternateUnitLink(master, kilograms));

			File jar = exported(link, containerRef, "<ufid>wt.part.WTPartMaster:",
					"<ufid>wt.aum.AlternateUnitOfMeasure:", "<numerator>2.0</numerator>");
			File again = File.createTempFile("ixb", ".jar");
			Files.copy(jar.toPath(), again.toPath(), StandardCopyOption.REPLACE_EXISTING);
			PersistenceServerHelper.manager.remove(link);

			importedWell(jar, containerRef);
			QueryResult links = PersistenceHelper.manager.navigate(master, AlternateUnitLink.ALTERNATE_UNIT_ROLE, AlternateUnitLink.class, false);
			assertEquals(1, links.size());
			link = (AlternateUnitLink) links.nextElement();
			assertTrue(PersistenceHelper.isEquivalent(kilograms, link.getAlternateUnit()));

			PersistenceServerHelper.manager.remove(link);
			kilograms.setNumerator(5);
			PersistenceServerHelper.manager.update(kilograms);
			IXBExpImpStatus imported = imported(again, containerRef);
			assertFalse(imported.getOutcome());
			assertTrue(imported.getMessages().toString(), imported.getMessages().toString().contains("The alternate unit kg (2.0/1.0) of the link was found as kg (5.0/1.0)"));
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}
}
