package wt.iba.value.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.csm.navigation.ClassificationNode;
import wt.fc.PersistenceHelper;
import wt.iba.definition.litedefinition.AttributeOrgDefaultView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM and has the IBA value service store a new string value
 * of a holder, change it and delete it, reading the holder's values back from the database after each step.
 */
public class MultiObjIBAValueServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void valueIsInsertedUpdatedAndDeletedThroughTheHoldersContainer() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String suffix = Long.toString(System.nanoTime());
			AttributeOrgDefaultView organizer = IBADefinitionHelper.service.createAttributeOrganizer(
					new AttributeOrgDefaultView("Organizer" + suffix, "test", null));
			StringDefView color = (StringDefView) IBADefinitionHelper.service.createAttributeDefinition(
					new StringDefView("org.test.color" + suffix, "test", organizer));
			ClassificationNode node = ClassificationNode.newClassificationNode();
			node.setName("node" + suffix);
			node = (ClassificationNode) PersistenceHelper.manager.store(node);
			try {
				DefaultAttributeContainer container = new DefaultAttributeContainer();
				container.addAttributeValue(new StringValueDefaultView(color, "red"));
				node.setAttributeContainer(container);
				IBAValueHelper.service.updateIBAHolder(node, null, null, null);

				AbstractValueView[] values = stored(node);
				assertEquals(1, values.length);
				assertNotNull(values[0].getObjectID());
				assertEquals("red", ((StringValueDefaultView) values[0]).getValue());

				container = (DefaultAttributeContainer) node.getAttributeContainer();
				StringValueDefaultView value = (StringValueDefaultView) container.getAttributeValues(color)[0];
				value.setValue("blue");
				container.updateAttributeValue(value);
				IBAValueHelper.service.updateIBAHolder(node, null, null, null);
				values = stored(node);
				assertEquals(1, values.length);
				assertEquals(value.getObjectID(), values[0].getObjectID());
				assertEquals("blue", ((StringValueDefaultView) values[0]).getValue());

				container = (DefaultAttributeContainer) node.getAttributeContainer();
				container.deleteAttributeValue(container.getAttributeValues(color)[0]);
				IBAValueHelper.service.updateIBAHolder(node, null, null, null);
				assertEquals(0, stored(node).length);
			}
			finally {
				PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(node.getPersistInfo().getObjectIdentifier()));
				PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(color.getObjectID()));
				PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(organizer.getObjectID()));
			}
		}
	}

	private static AbstractValueView[] stored(ClassificationNode node) throws Exception {
		ClassificationNode fresh = (ClassificationNode) PersistenceHelper.manager.refresh(node.getPersistInfo().getObjectIdentifier());
		IBAValueHelper.service.refreshAttributeContainerWithoutConstraints(fresh);
		return ((DefaultAttributeContainer) fresh.getAttributeContainer()).getAttributeValues();
	}
}
