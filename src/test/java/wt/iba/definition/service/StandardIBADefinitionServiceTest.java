package wt.iba.definition.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.iba.definition.IBADefinitionException;
import wt.iba.definition.litedefinition.AbstractAttributeDefinizerNodeView;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.AttributeOrgDefaultView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM and has the attribute definition service create an
 * organizer with a string attribute under it, list it as the organizer's child and refuse a second attribute of the
 * same name.
 */
public class StandardIBADefinitionServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void attributeIsCreatedUnderItsOrganizerAndItsNameIsNotTakenTwice() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String suffix = Long.toString(System.nanoTime());
			AttributeOrgDefaultView organizer = IBADefinitionHelper.service.createAttributeOrganizer(
					new AttributeOrgDefaultView("Organizer" + suffix, "test", null));
			AttributeDefDefaultView attribute = null;
			try {
				attribute = IBADefinitionHelper.service.createAttributeDefinition(
						new StringDefView("org.test.color" + suffix, "test", organizer));
				AbstractAttributeDefinizerNodeView[] children = IBADefinitionHelper.service.getAttributeChildren(organizer);
				assertEquals(1, children.length);
				assertEquals(attribute.getName(), children[0].getName());
				try {
					IBADefinitionHelper.service.createAttributeDefinition(new StringDefView("org.test.color" + suffix, "test", organizer));
					fail("a second attribute of the same name was created");
				}
				catch (IBADefinitionException expected) {
				}
			}
			finally {
				if (attribute != null) {
					PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(attribute.getObjectID()));
				}
				PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(organizer.getObjectID()));
			}
		}
	}
}
