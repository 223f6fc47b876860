package wt.units.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.units.display.QuantityOfMeasure;

/**
 * Starts the services of wt.services.properties in this JVM and creates a quantity of measure
 * through UnitsHelper.service, as the IBA import does for a unit it does not know yet.
 */
public class StandardUnitsServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void createsAndFindsQuantityOfMeasure() throws Exception {
		String name = "UnitsTest" + System.nanoTime();
		assertNull(UnitsHelper.service.getQuantityOfMeasureDefaultView(name));
		UnitsHelper.service.createQuantityOfMeasure(new QuantityOfMeasureDefaultView(name, "m/s"));
		try {
			QuantityOfMeasureDefaultView found = UnitsHelper.service.getQuantityOfMeasureDefaultView(name);
			assertEquals("m/s", found.getBaseUnit());
			assertTrue(Arrays.stream(UnitsHelper.service.getQuantityOfMeasureDefaultViews()).anyMatch(v -> name.equals(v.getName())));
		}
		finally {
			QuerySpec spec = new QuerySpec(QuantityOfMeasure.class);
			spec.appendWhere(new SearchCondition(QuantityOfMeasure.class, QuantityOfMeasure.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
			QueryResult result = PersistenceHelper.manager.find(spec);
			while (result.hasMoreElements())
				PersistenceHelper.manager.delete((QuantityOfMeasure) result.nextElement());
		}
	}
}
