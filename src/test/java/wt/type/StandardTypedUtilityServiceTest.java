package wt.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.runtime.server.TypeModel;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;

import wt.InProcessServer;
import wt.access.AccessControlSurrogate;
import wt.access.AccessSelector;
import wt.access.AdHocControlled;
import wt.admin.AdminDomainRef;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.folder.SubFolder;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.part.WTPart;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.units.display.QuantityOfMeasure;
import wt.vc.Mastered;

/**
 * Starts the services of wt.services.properties in this JVM and answers the type questions the access
 * control manager asks through TypedUtility: external and persisted forms of a type and whether one type
 * is an instance of another.
 */
public class StandardTypedUtilityServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void persistedAndExternalFormsRoundTrip() throws Exception {
		String external = TypedUtility.getExternalTypeIdentifier(SubFolder.class.getName());
		assertEquals("WCTYPE|" + SubFolder.class.getName(), external);
		assertEquals(SubFolder.class.getName(), TypedUtility.getPersistedType(external));
		assertEquals("WCTYPE|wt.part.WTPart|org.Sub", TypedUtility.getPersistedType("wt.part.WTPart|org.Sub"));
		assertNull(TypedUtility.getPersistedType("no.such.Class"));
	}

	@Test
	public void instanceOfFollowsClassHierarchy() {
		assertTrue(TypedUtility.isInstanceOf(SubFolder.class.getName(), AccessSelector.TOP_CLASS));
		assertTrue(TypedUtility.isInstanceOf("WCTYPE|wt.part.WTPart|org.Sub", "wt.part.WTPart"));
		assertFalse(TypedUtility.isInstanceOf(AccessSelector.TOP_CLASS, SubFolder.class.getName()));
		assertFalse(TypedUtility.isInstanceOf("wt.part.WTPart", "WCTYPE|wt.part.WTPart|org.Sub"));
	}

	@Test
	public void ancestorsOfASoftTypeAreItsPathThenTheClassHierarchy() throws Exception {
		TypeModel model = (TypeModel) DefaultServiceProvider.getService(TypeModel.class, null);
		List<TypeIdentifier> ancestors = Arrays.asList(model.getAncestors(new WCTypeIdentifier("wt.part.WTPart|org.A|org.B")));
		assertEquals(new WCTypeIdentifier("wt.part.WTPart|org.A"), ancestors.get(0));
		assertTrue(ancestors.contains(new WCTypeIdentifier(WTPart.class.getName())));
		assertTrue(ancestors.contains(new WCTypeIdentifier(AccessSelector.TOP_CLASS)));
		assertTrue(ancestors.contains(new WCTypeIdentifier(Typed.class.getName())));
		assertFalse(ancestors.contains(new WCTypeIdentifier("wt.part.WTPart|org.A|org.B")));
	}

	@Test
	public void surrogateHasTheTypeOfItsTarget() throws Exception {
		AccessControlSurrogate surrogate = AccessControlSurrogate.newAccessControlSurrogate();
		surrogate.setTargetClassName(QuantityOfMeasure.class.getName());
		assertEquals(QuantityOfMeasure.class.getName(), TypedUtility.getPersistedType(surrogate));
		assertEquals(AdHocControlled.class.isAssignableFrom(QuantityOfMeasure.class),
				TypedUtility.isInstanceOf(TypedUtility.getPersistedType(surrogate), AdHocControlled.class.getName()));
	}

	@Test
	public void softTypeOfAnObjectComesFromItsTypeDefinitionChain() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("TypeTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("TypeTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			String softName = "org.test" + System.nanoTime() + ".Sub";
			WTTypeDefinition root = null;
			WTTypeDefinition sub = null;
			try {
				root = store(WTTypeDefinition.newWTTypeDefinition(WTPart.class.getName(), WTPart.class.getName()), null, cabinet);
				sub = store(WTTypeDefinition.newWTTypeDefinition(softName, WTPart.class.getName() + "|" + softName), root, cabinet);
				String external = "WCTYPE|" + WTPart.class.getName() + "|" + softName;

				TypeDefinitionReference reference = TypedUtility.getTypeDefinitionReference(external);
				assertEquals(sub.getBranchIdentifier(), reference.getKey().getBranchId());
				assertEquals(external, TypeIdentifierUtility.getTypeIdentifier(reference).toExternalForm());
				WTPart part = WTPart.newWTPart("typed", "typed part");
				part.setTypeDefinitionReference(reference);
				assertEquals(external, TypedUtility.getExternalTypeIdentifier(part));
				assertEquals(external, TypedUtility.getPersistedType(part));
				assertNull(TypedUtility.getTypeDefinitionReference("WCTYPE|" + WTPart.class.getName() + "|org.none.Sub"));
				TypeModel model = (TypeModel) DefaultServiceProvider.getService(TypeModel.class, null);
				assertTrue(Arrays.asList(model.getChildren(new WCTypeIdentifier(WTPart.class.getName()))).contains(new WCTypeIdentifier(external)));
				assertTrue(model.contains(new WCTypeIdentifier(external)));
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				for (WTTypeDefinition definition : new WTTypeDefinition[] { sub, root }) {
					if (definition == null || !PersistenceHelper.isPersistent(definition))
						continue;
					long branch = definition.getBranchIdentifier();
					Persistable master = (Persistable) definition.getMaster();
					PersistenceHelper.manager.delete(definition);
					PersistenceHelper.manager.delete(master);
					InProcessServer.removeBranch(branch);
				}
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	@Test
	public void auditOfAnObjectStoredWithoutTypeDefinitionHasNoTypeBranch() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "TypeTest" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			WTContainerRef ref = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", ref);
			SubFolder sub = FolderHelper.service.createSubFolder("/" + name + "/sub", ref);
			try {
				InProcessServer.setSiteContainer(container);
				Persistable stored = PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(sub));
				assertEquals(0, new PersistenceManagerEvent(PersistenceManagerEvent.UPDATE, stored).getEventNotificationDelegate(stored,
						StandardEventNotificationDelegate.DelegateInitializeOperation.SET_AUDIT_ATTRS).getObjectTypeBranchID());
			} finally {
				InProcessServer.setSiteContainer(null);
				PersistenceHelper.manager.delete(sub);
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	private static WTTypeDefinition store(WTTypeDefinition definition, WTTypeDefinition parent, Cabinet cabinet) throws Exception {
		definition.setParent(parent);
		definition.setMaster((Mastered) PersistenceHelper.manager.store(definition.getMaster()));
		InProcessServer.newBranch(definition);
		FolderHelper.assignLocation(definition, cabinet);
		return (WTTypeDefinition) PersistenceHelper.manager.store(definition);
	}
}
