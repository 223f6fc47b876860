package com.ptc.core.lwc.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.common.view.TypeDefinitionWriteView;
import com.ptc.core.lwc.server.cache.AbstractExternalTypeValidator;
import com.ptc.core.lwc.server.cache.ExternalTypeValidatorHelper;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;

import wt.InProcessServer;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.method.MethodContext;
import wt.org.WTPrincipalReference;
import wt.part.WTPart;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * Creates a soft type under a class type through TypeDefinitionServiceHelper.service, with a registered validator
 * that refuses one name, and reads the types back by name, by identifier, as parent and as root; then exports the soft
 * type through the export service (IXBHelper.service) into a jar, through the handler registry and the type admin service,
 * and imports the jar back, which picks the existing type.
 */
public class StandardTypeDefinitionServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void createdSoftTypeIsFoundUnderItsRoot() throws Exception {
		final List<String> created = new ArrayList<String>();
		ExternalTypeValidatorHelper.register(new AbstractExternalTypeValidator() {
			public void registerValidator() {
			}

			public void validatePreCreate(TypeDefinitionWriteView type) throws WTException {
				if (type.getName().endsWith(".Refused"))
					throw new WTException("refused " + type.getName());
			}

			public void validatePostCreate(TypeDefinitionReadView type) {
				created.add(type.getTypeIdentifier().toExternalForm());
			}

			public void validatePreUpdate(TypeDefinitionWriteView type) {
			}

			public void validatePostUpdate(TypeDefinitionReadView type) {
			}

			public void validatePreDelete(TypeDefinitionReadView type) {
			}
		});
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName("LwcTest" + System.nanoTime());
			container = InProcessServer.storeWithOrganization(container);
			WTPrincipalReference organization = container.getOrganizationReference();
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			String softName = "org.test" + System.nanoTime() + ".Sub";
			List<ObjectIdentifier> stored = new ArrayList<ObjectIdentifier>();
			Cabinet cabinet = null;
			try {
				InProcessServer.setSiteContainer(container);
				cabinet = FolderHelper.service.createCabinet(container.getName(), container.getDefaultDomainReference(), "test", containerRef);
				container.setDefaultCabinet(cabinet);
				container = (ExchangeContainer) PersistenceHelper.manager.modify(container);
				TypeDefinitionReadView root = TypeDefinitionServiceHelper.service.createTypeDef(
						new TypeDefinitionReadView(WTPart.class.getName(), false, containerRef, null, null, null, null, false, true).getWritableView());
				stored.add(root.getOid());
				TypeDefinitionReadView sub = TypeDefinitionServiceHelper.service.createTypeDef(
						new TypeDefinitionReadView(softName, false, containerRef, root.getOid(), null, null, null, false, true).getWritableView());
				stored.add(sub.getOid());
				try {
					stored.add(TypeDefinitionServiceHelper.service.createTypeDef(new TypeDefinitionReadView("org.test.Refused", false, containerRef,
							root.getOid(), null, null, null, false, true).getWritableView()).getOid());
					fail("validator did not refuse");
				}
				catch (WTException expected) {
				}

				String external = "WCTYPE|" + WTPart.class.getName() + "|" + softName;
				assertEquals(external, TypeDefinitionServiceHelper.service.getTypeDefView(softName).getTypeIdentifier().toString());
				assertEquals(sub.getOid(), TypeDefinitionServiceHelper.service.getTypeDefView(new WCTypeIdentifier(external)).getOid());
				assertEquals(root.getOid(), TypeDefinitionServiceHelper.service.getParentTypeDefView(sub).getOid());
				assertEquals(WTPart.class.getName(), TypeDefinitionServiceHelper.service.getRootTypeDefView(sub).getName());
				assertNull(TypeDefinitionServiceHelper.service.getTypeDefView("org.test.Refused"));
				assertEquals(2, created.size());
				assertEquals(external, created.get(1));

				IXBExpImpStatus status = IXBHelper.service.exportObjects(containerRef, new String[] { sub.getOid().toString() },
						new ObjectExportParameters());
				assertTrue(status.getOutcome());
				String exported = "";
				File exportedJar = ((IXBStreamer) status.getStreamer()).getFile();
				try (ZipFile jar = new ZipFile(exportedJar)) {
					for (ZipEntry entry : Collections.list(jar.entries()))
						if (entry.getName().endsWith(".xml"))
							exported += new String(jar.getInputStream(entry).readAllBytes(), "UTF-8");
				}
				IXBExpImpStatus imported = IXBHelper.service.doImport(containerRef, null, new IXBStreamer(exportedJar, "stream_to_server"), false,
						null, false, false, null, null, null, Locale.US);
				exportedJar.delete();
				assertTrue(imported.getMessages().toString(), imported.getOutcome());
				assertEquals(sub.getOid(), TypeDefinitionServiceHelper.service.getTypeDefView(softName).getOid());
				assertTrue(exported, exported.contains("<WTTypeDefinitions") && exported.contains("<name>" + softName + "</name>"));
			}
			finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				for (int i = stored.size() - 1; i >= 0; i--) {
					WTTypeDefinition definition = (WTTypeDefinition) PersistenceHelper.manager.refresh(stored.get(i));
					long branch = definition.getBranchIdentifier();
					Persistable master = (Persistable) definition.getMaster();
					PersistenceHelper.manager.delete(definition);
					PersistenceHelper.manager.delete(master);
					InProcessServer.removeBranch(branch);
				}
				container = (ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container));
				if (cabinet != null) {
					container.setDefaultCabinet(null);
					container = (ExchangeContainer) PersistenceHelper.manager.modify(container);
					PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(cabinet)));
				}
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains(container);
				PersistenceServerHelper.manager.remove(organization.getObject());
			}
		}
	}
}
