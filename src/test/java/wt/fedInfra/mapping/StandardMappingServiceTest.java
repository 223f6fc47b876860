package wt.fedInfra.mapping;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainer;
import wt.preference.MultiValuedPreferenceInstance;
import wt.preference.PreferenceClient;
import wt.preference.PreferenceClientDefinition;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceHelper;

/**
 * Starts the services of wt.services.properties in this JVM as a method server does and, through
 * MappingHelper.service, adds a mapping source, which takes the definitions of the FederationMapping
 * category, sets its site mapping and reads it back.
 */
public class StandardMappingServiceTest {

	private static final String DEFINITION = "FederationViewMapping";
	private static final String SOURCE = "hb-pref-test-repository";
	private static final String PARENT = "FederationMappingClient";

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void addsASourceWithTheCategoryDefinitionsAndKeepsItsSiteMapping() throws Exception {
		boolean parentExisted = PreferenceHelper.service.getPreferenceClient(PARENT) != null;
		PreferenceDefinition definition = PreferenceDefinition.newPreferenceDefinition(DEFINITION, null, HashSet.class);
		definition.setCategory("FederationMapping");
		definition = (PreferenceDefinition) PersistenceHelper.manager.store(definition);
		MappingService service = MappingHelper.service;
		try {
			PreferenceClient source = service.addMappingSource(SOURCE, null, null, "a test source", "Test source");
			QueryResult definitions = PersistenceHelper.manager.navigate(source, PreferenceClientDefinition.DEFINITION_ROLE, PreferenceClientDefinition.class, true);
			assertEquals(1, definitions.size());
			assertEquals(DEFINITION, ((PreferenceDefinition) definitions.nextElement()).getName());
			Map<String, String> values = new HashMap<String, String>();
			values.put("Design", "*");
			values.put("Manufacturing", "*");
			Map<String, Boolean> locks = new HashMap<String, Boolean>();
			locks.put("Design", Boolean.TRUE);
			locks.put("Manufacturing", Boolean.FALSE);
			service.setMappedValues(values, locks, null, Boolean.FALSE, DEFINITION, SOURCE, (WTContainer) null);

			Set<MultiValuedPreferenceInstance> mapping = (Set<MultiValuedPreferenceInstance>) service.getMapping(DEFINITION, SOURCE, null, null);
			assertEquals(2, mapping.size());
			for (MultiValuedPreferenceInstance entry : mapping) {
				assertEquals("*", entry.getValueValue());
				assertEquals("Design".equals(entry.getValueKey()), entry.getLocked());
				assertEquals(Integer.valueOf(2), entry.getValueType());
			}
		}
		finally {
			PreferenceHelper.service.deletePreferenceClient(SOURCE);
			if (!parentExisted)
				PreferenceHelper.service.deletePreferenceClient(PARENT);
			PersistenceHelper.manager.delete(definition);
		}
	}
}
