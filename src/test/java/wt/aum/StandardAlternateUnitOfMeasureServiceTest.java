package wt.aum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * Starts the services of wt.services.properties in this JVM and converts a quantity of a part master to its
 * alternate unit and back through the alternate unit of measure service; a unit the master has no alternate for is
 * refused, deleting the link deletes its alternate unit, and a modified alternate unit may not repeat another one.
 */
public class StandardAlternateUnitOfMeasureServiceTest {

	private static final AlternateUnitOfMeasureService SERVICE = ServiceFactory.getService(AlternateUnitOfMeasureService.class);

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void quantitiesConvertThroughTheAlternateUnit() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(SERVICE) instanceof StandardAlternateUnitOfMeasureService);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTPartMaster master = (WTPartMaster) PersistenceHelper.manager.store(WTPart.newWTPart("AUM" + System.nanoTime(), "aum").getMaster());
			AlternateUnitOfMeasure kilograms = new AlternateUnitOfMeasure();
			kilograms.setUnit(QuantityUnit.toQuantityUnit("kg"));
			kilograms.setNumerator(2);
			kilograms.setDenominator(1);
			kilograms = (AlternateUnitOfMeasure) PersistenceHelper.manager.store(kilograms);
			AlternateUnitLink link = (AlternateUnitLink) PersistenceHelper.manager.store(AlternateUnitLink.newAlternateUnitLink(master, kilograms));
			try {
				Quantity converted = SERVICE.convertTo(master, Quantity.newQuantity(3, master.getDefaultUnit()),
						QuantityUnit.toQuantityUnit("kg"));
				assertEquals(6.0, converted.getAmount(), 1e-9);
				Quantity back = SERVICE.convertFrom(master, converted);
				assertEquals(3.0, back.getAmount(), 1e-9);
				assertEquals(master.getDefaultUnit(), back.getUnit());
				try {
					SERVICE.convertTo(master, Quantity.newQuantity(1, master.getDefaultUnit()), QuantityUnit.toQuantityUnit("m"));
					fail("a unit without an alternate was converted");
				} catch (WTException expected) {
				}
				PersistenceHelper.manager.delete(link);
				link = null;
				try {
					PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(kilograms));
					fail("the alternate unit outlived its link");
				} catch (ObjectNoLongerExistsException expected) {
				}
			} finally {
				if (link != null)
					PersistenceHelper.manager.delete(link);
				PersistenceHelper.manager.delete(master);
			}
		}
	}

	@Test
	public void modifiedAlternateUnitMayNotRepeatAnotherUnit() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTPartMaster master = (WTPartMaster) PersistenceHelper.manager.store(WTPart.newWTPart("AUM" + System.nanoTime(), "aum").getMaster());
			try {
				AlternateUnitOfMeasure kilograms = storeLinked(master, "kg");
				storeLinked(master, "m");
				kilograms.setNumerator(5);
				kilograms = (AlternateUnitOfMeasure) PersistenceHelper.manager.modify(kilograms);
				assertEquals(10.0, SERVICE.convertTo(master, Quantity.newQuantity(2, master.getDefaultUnit()), QuantityUnit.toQuantityUnit("kg")).getAmount(), 1e-9);
				kilograms.setUnit(QuantityUnit.toQuantityUnit("m"));
				try {
					PersistenceHelper.manager.modify(kilograms);
					fail("an alternate unit was modified to repeat another one");
				} catch (WTException expected) {
				}
			} finally {
				PersistenceHelper.manager.delete(master);
			}
		}
	}

	@Test
	public void linksStoredTogetherMayNotRepeatAUnit() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTPartMaster master = (WTPartMaster) PersistenceHelper.manager.store(WTPart.newWTPart("AUM" + System.nanoTime(), "aum").getMaster());
			try {
				WTArrayList links = new WTArrayList();
				for (int i = 0; i < 2; i++) {
					AlternateUnitOfMeasure kilograms = new AlternateUnitOfMeasure();
					kilograms.setUnit(QuantityUnit.toQuantityUnit("kg"));
					links.add(AlternateUnitLink.newAlternateUnitLink(master, (AlternateUnitOfMeasure) PersistenceHelper.manager.store(kilograms)));
				}
				try {
					PersistenceHelper.manager.store(links);
					fail("one store gave the master two alternate units of the same unit");
				} catch (WTException expected) {
				}
			} finally {
				PersistenceHelper.manager.delete(master);
			}
		}
	}

	private static AlternateUnitOfMeasure storeLinked(WTPartMaster master, String unit) throws Exception {
		AlternateUnitOfMeasure alternate = new AlternateUnitOfMeasure();
		alternate.setUnit(QuantityUnit.toQuantityUnit(unit));
		alternate = (AlternateUnitOfMeasure) PersistenceHelper.manager.store(alternate);
		PersistenceHelper.manager.store(AlternateUnitLink.newAlternateUnitLink(master, alternate));
		return alternate;
	}
}
