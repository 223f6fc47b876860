package wt.lifecycle.ixb.handlers.forclasses;

import static org.junit.Assert.assertEquals;
import static wt.ixb.clientAccess.ExportImport.exported;
import static wt.ixb.clientAccess.ExportImport.importedWell;

import java.io.File;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.folder.Cabinet;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.PhaseTemplate;
import wt.pom.Transaction;
import wt.session.SessionContext;

/**
 * A life cycle template exports through the export service (ExpImpForLifeCycleTemplate, registered for its class) and
 * imports into a context without it as a template of that name with the same phases in the same order.
 */
public class ExpImpForLifeCycleTemplateTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void templateExportsAndImportsWithItsPhases() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			WTContainerRef source = InProcessServer.siteWithDefaultLifeCycle("LcIxbA" + System.nanoTime()).getContainerReference();
			String name = "lc" + System.nanoTime();
			LifeCycleTemplate template = LifeCycleHelper.service.copyTemplate(LifeCycleHelper.service.getLifeCycleTemplate("Default", source), name,
					"/System", source);
			File jar = exported(template, source, "<name>" + name + "</name>", "<phaseState>INWORK</phaseState>");
			Cabinet target = InProcessServer.siteWithDefaultLifeCycle("LcIxbB" + System.nanoTime());
			importedWell(jar, target.getContainerReference());
			LifeCycleTemplate back = LifeCycleHelper.service.getLifeCycleTemplate(name, target.getContainerReference());
			assertEquals(target.getContainerReference(), back.getContainerReference());
			assertEquals(phases(template), phases(back));
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	private static String phases(LifeCycleTemplate template) throws Exception {
		String phases = "";
		for (Object phase : (Vector) LifeCycleHelper.service.getPhaseTemplates(template))
			phases += ((PhaseTemplate) phase).getName() + "/" + ((PhaseTemplate) phase).getPhaseState() + "/" + ((PhaseTemplate) phase).isFinalPhase() + ";";
		return phases;
	}
}
