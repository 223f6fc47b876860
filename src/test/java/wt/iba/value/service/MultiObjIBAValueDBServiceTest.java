package wt.iba.value.service;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.csm.navigation.ClassificationNode;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.iba.definition.litedefinition.AttributeOrgDefaultView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.StringValue;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM, where the IBA value database service (542) listens to the
 * persistence manager: modifying a holder writes the values of its attribute container, deleting it deletes them.
 */
public class MultiObjIBAValueDBServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void valuesFollowTheHoldersModifyAndDelete() throws Exception {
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
			long id = node.getPersistInfo().getObjectIdentifier().getId();
			try {
				DefaultAttributeContainer container = new DefaultAttributeContainer();
				container.addAttributeValue(new StringValueDefaultView(color, "red"));
				node.setAttributeContainer(container);
				node = (ClassificationNode) PersistenceHelper.manager.modify(node);
				QueryResult values = values(id);
				assertEquals(1, values.size());
				assertEquals("red", ((StringValue) values.nextElement()).getValue());
				PersistenceHelper.manager.delete(node);
				node = null;
				assertEquals(0, values(id).size());
			}
			finally {
				if (node != null)
					PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(node.getPersistInfo().getObjectIdentifier()));
				PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(color.getObjectID()));
				PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(organizer.getObjectID()));
			}
		}
	}

	private static QueryResult values(long id) throws Exception {
		QuerySpec spec = new QuerySpec(StringValue.class);
		spec.appendWhere(new SearchCondition(StringValue.class, "theIBAHolderReference.key.id", SearchCondition.EQUAL, Long.valueOf(id)),
				new int[] { 0 });
		return PersistenceHelper.manager.find(spec);
	}
}
