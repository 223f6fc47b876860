package wt.eff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.eff.form.EffForm;
import wt.eff.format.EffState;
import wt.eff.format.EffType;
import wt.part.ProductDateEffectivity;
import wt.services.ServiceFactory;

/**
 * Starts the services of wt.services.properties in this JVM, the effectivity service among them, and has it validate a
 * client effectivity group that breaks three of its rules.
 */
public class StandardEffServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void groupWithoutChangeableFormAndRangeIsRefusedWithEachError() throws Exception {
		StandardEffService service = (StandardEffService) ServiceFactory.getManagerImpl(EffHelper.service);
		ClientEffGroup group = new ClientEffGroup();
		group.setEffFormClass(EffForm.class);
		group.setRange(" ");
		try {
			service.validateClientEffGroups(Collections.singletonList(group), null, null);
			fail("an invalid group passed");
		}
		catch (EffGroupException expected) {
			assertEquals(3, group.getErrorMessages().size());
			String message = expected.getLocalizedMessage();
			assertTrue(message, message.contains("no changeable") && message.contains("form is not valid") && message.contains("range is empty"));
		}
	}

	@Test
	public void siblingPropagationTakesEveryAssignedRangeOut() throws Exception {
		EffGroup group = new EffGroup(null, ProductDateEffectivity.class, "2024-01-01 - 2024-12-31");
		RangeFormatAssistant assistant = new RangeFormatAssistant(RangeFormatAssistant.getRangeValues(DateEffRange.class,
				"2024-02-01 - 2024-02-29, 2024-06-01 - 2024-06-30"), new EffState(EffType.DATE, null, null));
		assertEquals("2024-01-01 - 2024-01-31, 2024-03-01 - 2024-05-31, 2024-07-01 - 2024-12-31", assistant.applySiblingPropagation(group));
	}
}
