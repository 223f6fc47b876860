package wt.change2.ixb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wt.ixb.clientAccess.ExportImport.exported;
import static wt.ixb.clientAccess.ExportImport.importedWell;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.change2.WTChangeActivity2;
import wt.change2.WTChangeOrder2;
import wt.change2.WTChangeOrder2Master;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * A change task with the Default life cycle (loaded into a new container that stands in for the site container) is stored
 * in its container's default cabinet (the change service's PRE_STORE listener) and exports through the export service
 * (ExpImpForWTChangeActivity2 over ExpImpForVersionableChangeItem: its master's number and name, its version and its own
 * attributes); it imports over itself, which it finds, and, deleted, imports back into that cabinet with its attributes. A change
 * order (ExpImpForWTChangeOrder2, a content holder whose master has its semantic key) does the same.
 */
public class ExpImpForWTChangeActivity2Test {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void changeTaskExportsAndImportsOverItselfAndAfterItIsDeleted() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet cabinet = cabinetWithDefaultLifeCycle();
			WTContainerRef containerRef = cabinet.getContainerReference();
			WTChangeActivity2 task = WTChangeActivity2.newWTChangeActivity2();
			task.setNumber("CT" + System.nanoTime());
			task.setName("resize bracket");
			task.setReviewRequired(false);
			WTContainerHelper.setContainer(task, containerRef);
			LifeCycleHelper.setLifeCycle(task, LifeCycleHelper.service.getLifeCycleTemplate("Default", containerRef));
			task = (WTChangeActivity2) PersistenceHelper.manager.store(task);
			String number = task.getNumber();

			File jar = exported(task, containerRef, "<WTChangeActivity2>", "<number>" + number + "</number>", "<name>resize bracket</name>",
					"<reviewRequired>false</reviewRequired>");
			File again = File.createTempFile("ixb", ".jar");
			Files.copy(jar.toPath(), again.toPath(), StandardCopyOption.REPLACE_EXISTING);
			assertTrue(importedWell(jar, containerRef).getMessages().toString().contains("Objects that already existed: 1"));

			PersistenceHelper.manager.delete(task);
			importedWell(again, containerRef);
			QueryResult found = found(WTChangeActivity2.class, number, containerRef);
			assertEquals(1, found.size());
			WTChangeActivity2 back = (WTChangeActivity2) found.nextElement();
			assertEquals("resize bracket", back.getName());
			assertFalse(back.isReviewRequired());
			assertTrue(PersistenceHelper.isEquivalent(cabinet, back.getCabinet().getObject()));
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void changeOrderExportsAndImportsOverItselfAndAfterItIsDeleted() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			WTContainerRef containerRef = cabinetWithDefaultLifeCycle().getContainerReference();
			WTChangeOrder2 order = WTChangeOrder2.newWTChangeOrder2();
			String number = "CN" + System.nanoTime();
			((WTChangeOrder2Master) order.getMaster()).setNumber(number);
			((WTChangeOrder2Master) order.getMaster()).setName("bracket change");
			WTContainerHelper.setContainer(order, containerRef);
			LifeCycleHelper.setLifeCycle(order, LifeCycleHelper.service.getLifeCycleTemplate("Default", containerRef));
			order = (WTChangeOrder2) PersistenceHelper.manager.store(order);

			File jar = exported(order, containerRef, "<WTChangeOrder2>", "<number>" + number + "</number>");
			File again = File.createTempFile("ixb", ".jar");
			Files.copy(jar.toPath(), again.toPath(), StandardCopyOption.REPLACE_EXISTING);
			assertTrue(importedWell(jar, containerRef).getMessages().toString().contains("Objects that already existed: 1"));
			PersistenceHelper.manager.delete(order);
			assertTrue(importedWell(again, containerRef).getMessages().toString().contains("New objects: 1"));
			assertEquals(1, found(WTChangeOrder2.class, number, containerRef).size());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	private static QueryResult found(Class<?> itemClass, String number, WTContainerRef containerRef) throws Exception {
		QuerySpec query = new QuerySpec(itemClass);
		query.appendWhere(new SearchCondition(itemClass, "master>number", SearchCondition.EQUAL, number), new int[] { 0 });
		query.appendAnd();
		query.appendWhere(new SearchCondition(itemClass, WTContained.CONTAINER_ID, SearchCondition.EQUAL,
				Long.valueOf(containerRef.getObjectId().getId())), new int[] { 0 });
		return PersistenceHelper.manager.find(query);
	}

	private Cabinet cabinetWithDefaultLifeCycle() throws Exception {
		SessionHelper.manager.setAdministrator();
		SessionServerHelper.manager.setAccessEnforced(false);
		ExchangeContainer container = ExchangeContainer.newExchangeContainer();
		container.setName("ChangeTaskIxb" + System.nanoTime());
		container = InProcessServer.storeWithOrganization(container);
		WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
		FolderHelper.service.createCabinet("System", container.getSystemDomainReference(), "test", containerRef);
		Cabinet cabinet = FolderHelper.service.createCabinet("Default", container.getDefaultDomainReference(), "test", containerRef);
		container.setDefaultCabinet(cabinet);
		PersistenceServerHelper.manager.update(container);
		InProcessServer.setSiteContainer(container);
		InProcessServer.loadDefaultLifeCycle(containerRef);
		return cabinet;
	}
}
