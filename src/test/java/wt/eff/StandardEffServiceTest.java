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
}
