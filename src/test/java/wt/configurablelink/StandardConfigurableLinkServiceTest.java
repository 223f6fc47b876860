package wt.configurablelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;
import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstraintHelper;
import com.ptc.core.meta.type.mgmt.server.impl.association.DefaultAssociationConstraintItem;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.ControlBranch;
import wt.vc.Iterated;

/**
 * Starts the services of wt.services.properties in this JVM: the configurable link service vetoes an association
 * constraint of a configurable link type whose role type it does not support, and the association constraint service
 * answers the role B types of a stored constraint for a role A object of a descendant type; a masters link of a
 * stored link subtype between two parts is made once and its other side resolves to the latest iteration; a describe
 * link row loaded through the load service (LoadConfigurableLink) finds its two parts by number.
 */
public class StandardConfigurableLinkServiceTest {

	private static final String LINK_TYPE = "WCTYPE|wt.configurablelink.ConfigurableDescribeLink|org.test.Specification";

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void constraintsOfConfigurableLinksNeedSupportedRoleTypes() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(ConfigurableLinkHelper.service) instanceof StandardConfigurableLinkService);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			try {
				PersistenceHelper.manager.store(constraint("wt.folder.Cabinet", "wt.doc.WTDocument"));
				fail("a constraint with an unsupported role A type was stored");
			} catch (WTException e) {
				assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains("wt.folder.Cabinet"));
			}
			DefaultAssociationConstraintItem item = (DefaultAssociationConstraintItem) PersistenceHelper.manager
					.store(constraint("wt.part.WTPart", "wt.doc.WTDocument"));
			try {
				List<TypeIdentifier> roleBTypes = AssociationConstraintHelper.service.getValidRoleBTypes(
						WTPart.newWTPart("CL" + System.nanoTime(), "cl"),
						new WCTypeIdentifier(LINK_TYPE + "|org.test.Detail"), true);
				assertEquals(1, roleBTypes.size());
				assertEquals("WCTYPE|wt.doc.WTDocument", roleBTypes.get(0).getTypename());
			} finally {
				PersistenceHelper.manager.delete(item);
			}
		}
	}

	@Test
	public void mastersLinkIsMadeOnceAndResolvesToTheLatestIteration() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("LinkTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("LinkTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			List<Persistable> stored = new ArrayList<Persistable>();
			List<ControlBranch> branches = new ArrayList<ControlBranch>();
			try {
				String linkClass = ConfigurableMastersLink.class.getName();
				String softName = "org.test" + System.nanoTime() + ".Trace";
				WTTypeDefinition root = storeIterated(WTTypeDefinition.newWTTypeDefinition(linkClass, linkClass), container, cabinet, branches, stored);
				WTTypeDefinition sub = WTTypeDefinition.newWTTypeDefinition(softName, linkClass + "|" + softName);
				sub.setParent(root);
				storeIterated(sub, container, cabinet, branches, stored);
				TypeIdentifier linkType = new WCTypeIdentifier(linkClass + "|" + softName);
				WTPart from = storeIterated(WTPart.newWTPart("LA" + System.nanoTime(), "from"), container, cabinet, branches, stored);
				WTPart to = storeIterated(WTPart.newWTPart("LB" + System.nanoTime(), "to"), container, cabinet, branches, stored);
				WTCollection roleBs = new WTArrayList();
				roleBs.add(to);

				WTCollection links = ConfigurableLinkHelper.service.createConfigurableMastersLink(ObjectReference.newObjectReference(from), linkType, roleBs);
				assertEquals(1, links.size());
				stored.add(0, (Persistable) links.persistableIterator().next());
				assertEquals(0, ConfigurableLinkHelper.service.createConfigurableMastersLink(ObjectReference.newObjectReference(from), linkType, roleBs).size());

				QueryResult others = ConfigurableLinkHelper.service.getOtherSideObjectsFromLink(
						ObjectReference.newObjectReference((Persistable) from.getMaster()), linkType, "roleBObject", true);
				assertEquals(1, others.size());
				assertEquals(PersistenceHelper.getObjectIdentifier(to), PersistenceHelper.getObjectIdentifier((Persistable) others.nextElement()));
			} finally {
				InProcessServer.deleteStored(stored, branches, cabinet, container);
			}
		}
	}

	@Test
	public void loadedDescribeLinkFindsBothPartsByNumber() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("LoadLinkTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("LoadLinkTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			List<Persistable> stored = new ArrayList<Persistable>();
			List<ControlBranch> branches = new ArrayList<ControlBranch>();
			try {
				String linkClass = ConfigurableDescribeLink.class.getName();
				String softName = "org.test" + System.nanoTime() + ".Describe";
				WTTypeDefinition root = storeIterated(WTTypeDefinition.newWTTypeDefinition(linkClass, linkClass), container, cabinet, branches, stored);
				WTTypeDefinition sub = WTTypeDefinition.newWTTypeDefinition(softName, linkClass + "|" + softName);
				sub.setParent(root);
				storeIterated(sub, container, cabinet, branches, stored);
				String linkType = "WCTYPE|" + linkClass + "|" + softName;
				DefaultAssociationConstraintItem item = constraint("wt.part.WTPart", "wt.part.WTPart");
				item.setLinkPersistedType(linkType);
				stored.add(PersistenceHelper.manager.store(item));
				WTPart from = storeIterated(WTPart.newWTPart("LA" + System.nanoTime(), "from"), container, cabinet, branches, stored);
				WTPart to = storeIterated(WTPart.newWTPart("LB" + System.nanoTime(), "to"), container, cabinet, branches, stored);
				InProcessServer.load(Arrays.asList(
						"ConfigurableDescribeLink~create~wt.configurablelink.LoadConfigurableLink.createConfigurableDescribeLink~linkType~roleANumber~roleBNumber"),
						Arrays.asList("ConfigurableDescribeLink," + linkType + "," + from.getNumber() + "," + to.getNumber()), null, new Hashtable());

				QueryResult links = PersistenceHelper.manager.navigate(from, ConfigurableDescribeLink.DESCRIBED_BY_ROLE, ConfigurableDescribeLink.class, false);
				assertEquals(1, links.size());
				ConfigurableDescribeLink link = (ConfigurableDescribeLink) links.nextElement();
				stored.add(0, link);
				assertEquals(PersistenceHelper.getObjectIdentifier(to), PersistenceHelper.getObjectIdentifier(link.getDescribedBy()));
			} finally {
				InProcessServer.deleteStored(stored, branches, cabinet, container);
			}
		}
	}

	private static <T extends Iterated> T storeIterated(T iterated, ExchangeContainer container, Cabinet cabinet, List<ControlBranch> branches,
			List<Persistable> stored) throws Exception {
		if (iterated.getMaster() instanceof WTContained)
			WTContainerHelper.setContainer((WTContained) iterated.getMaster(), WTContainerRef.newWTContainerRef(container));
		stored.add(0, PersistenceHelper.manager.store((Persistable) iterated.getMaster()));
		branches.add(InProcessServer.newBranch(iterated));
		if (iterated instanceof WTPart)
			WTContainerHelper.setContainer((WTPart) iterated, WTContainerRef.newWTContainerRef(container));
		FolderHelper.assignLocation((wt.folder.FolderEntry) iterated, cabinet);
		iterated = (T) PersistenceHelper.manager.store(iterated);
		stored.add(0, iterated);
		return iterated;
	}

	private static DefaultAssociationConstraintItem constraint(String roleAType, String roleBType) throws Exception {
		DefaultAssociationConstraintItem item = new DefaultAssociationConstraintItem();
		item.setLinkPersistedType(LINK_TYPE);
		item.setRoleAPersistedType(roleAType);
		item.setRoleBPersistedType(roleBType);
		return item;
	}
}
