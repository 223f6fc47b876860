package wt.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infoengine.object.factory.Group;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.enterprise.ProductInstancesProcessor;
import wt.enterprise.RevisionControlled;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.collections.WTArrayList;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTProductConfiguration;
import wt.part.WTProductConfigurationMaster;
import wt.part.WTProductInstance2;
import wt.part.WTProductInstanceMaster;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.ControlBranch;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.baseline.BaselineHelper;
import wt.vc.baseline.BaselineMember;

/**
 * Starts the services of wt.services.properties in this JVM; a product configuration of a part holds the part's
 * first iteration: ConfigurationHelper.service finds the configuration from that iteration (and, as an override,
 * from the part's second iteration) and from the part master, answers the part as the configured version, and
 * lists the configuration's product instances as the product instances page does.
 */
public class StandardConfigurationServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void productConfigurationFindsItsPartAndInstances() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(ConfigurationHelper.service) instanceof StandardConfigurationService);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("ConfigurationTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("ConfigurationTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			List<ControlBranch> branches = new ArrayList<ControlBranch>();
			List<Persistable> stored = new ArrayList<Persistable>();
			WTProductConfiguration configuration = null;
			try {
				WTPart part = InProcessServer.storePart("cfg", container, cabinet, branches, stored);
				WTPartMaster product = (WTPartMaster) part.getMaster();
				WTPart second = WTPart.newWTPart(product.getNumber(), product.getName());
				second.setMaster(product);
				store(second, container, cabinet, branches, stored);

				WTProductConfigurationMaster configurationMaster = WTProductConfigurationMaster.newWTProductConfigurationMaster();
				configurationMaster.setConfigurationForReference(ObjectReference.newObjectReference(product));
				stored.add(0, PersistenceHelper.manager.store(configurationMaster));
				configuration = WTProductConfiguration.newWTProductConfiguration();
				configuration.setMaster(configurationMaster);
				configuration.setConfigurationName("configuration");
				configuration = (WTProductConfiguration) store(configuration, container, cabinet, branches, stored);
				BaselineHelper.service.addToBaseline(new WTArrayList(List.of(part)), configuration);

				WTProductInstanceMaster instanceMaster = WTProductInstanceMaster.newWTProductInstanceMaster();
				instanceMaster.setSerialNumber("SN" + System.nanoTime());
				stored.add(0, PersistenceHelper.manager.store(instanceMaster));
				WTProductInstance2 instance = WTProductInstance2.newWTProductInstance2(instanceMaster);
				VersionControlHelper.setVersionIdentifier(instance, VersionIdentifier.newVersionIdentifier());
				instance.setConfigurationReference(ObjectReference.newObjectReference(configuration));
				store(instance, container, cabinet, branches, stored);

				assertOnly(configuration, ConfigurationHelper.service.getConfigurationsNormal(part));
				assertOnly(configuration, ConfigurationHelper.service.getConfigurationsOverrides(second, true));
				assertEquals(0, ConfigurationHelper.service.getConfigurationsOverrides(part, true).size());
				assertOnly(configuration, ConfigurationHelper.service.getAllConfigurations(product));
				assertTrue(PersistenceHelper.isEquivalent(part, ConfigurationHelper.service.getConfiguredVersionOrMaster(configuration)));
				assertOnly(instance, ConfigurationHelper.service.getAllInstances(product));

				Group instances = ProductInstancesProcessor.getProductInstances(new ReferenceFactory().getReferenceString(configuration));
				assertEquals(1, instances.getElementCount());
				assertEquals(instanceMaster.getSerialNumber(), instances.getElementAt(0).getValue("serialNumber"));
				assertEquals(configuration.getIdentity(), instances.getElementAt(0).getValue("configurationName"));
				assertEquals(part.getIdentity(), instances.getElementAt(0).getValue("productName"));
			} finally {
				if (configuration != null)
					for (QueryResult links = PersistenceHelper.manager.navigate(configuration, BaselineMember.BASELINEABLE_ROLE, BaselineMember.class, false); links
							.hasMoreElements();)
						PersistenceServerHelper.manager.remove((Persistable) links.nextElement());
				InProcessServer.deleteStored(stored, branches, cabinet, container);
			}
		}
	}

	private static Persistable store(RevisionControlled iteration, ExchangeContainer container, Cabinet cabinet, List<ControlBranch> branches,
			List<Persistable> stored) throws Exception {
		branches.add(InProcessServer.newBranch(iteration));
		if (iteration instanceof WTContained)
			WTContainerHelper.setContainer((WTContained) iteration, WTContainerRef.newWTContainerRef(container));
		FolderHelper.assignLocation(iteration, cabinet);
		Persistable object = PersistenceHelper.manager.store(iteration);
		stored.add(0, object);
		return object;
	}

	private static void assertOnly(Persistable expected, QueryResult found) {
		assertEquals(1, found.size());
		assertTrue(PersistenceHelper.isEquivalent(expected, (Persistable) found.nextElement()));
	}
}
