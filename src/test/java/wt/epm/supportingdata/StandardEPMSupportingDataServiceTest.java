package wt.epm.supportingdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMApplicationType;
import wt.epm.EPMDocument;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services as a method server does and stores supporting data of a CAD document: the supporting data
 * service (301) finds it by the document, its name and its owner application, and nothing under another name.
 */
public class StandardEPMSupportingDataServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void findsSupportingDataByNameAndApplication() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			EPMDocument doc = EPMDocument.newEPMDocument();
			PersistenceServerHelper.manager.insert(doc);
			EPMApplicationType application = EPMApplicationType.toEPMApplicationType("PROINTRALINKGATEWAY");
			EPMSupportingData data = new EPMSupportingData();
			data.setName("settings");
			data.setOwnerApplication(application);
			data.setHolder(doc);
			data = (EPMSupportingData) PersistenceHelper.manager.store(data);
			EPMSupportingDataService service = ServiceFactory.getService(EPMSupportingDataService.class);
			try {
				assertEquals(PersistenceHelper.getObjectIdentifier(data),
						PersistenceHelper.getObjectIdentifier(service.getSupportingData(doc, application, "settings")));
				assertEquals(1, service.getSupportingData(doc).size());
				assertNull(service.getSupportingData(doc, application, "other"));
			}
			finally {
				PersistenceHelper.manager.delete(data);
				PersistenceServerHelper.manager.remove(doc);
			}
		}
	}
}
