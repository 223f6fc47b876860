package wt.esi;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceServerHelper;
import wt.preference.MultiValuedPreferenceInstance;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceHelper;

/**
 * Starts the services as a method server does and sets the site's multi-valued preference of soft types for which ERP
 * materials are made automatically: the ERP material configuration service (521) answers its values, trimmed, without
 * the empty one.
 */
public class StandardERPMaterialConfigurationServiceTest {

	private static final String PREFERENCE = "/wt/esi/automatedERPMaterialCreationSoftTypes";

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void softTypesOfTheSitePreference() throws Exception {
		PreferenceDefinition definition = PreferenceHelper.service.getPreferenceDefinition(PREFERENCE);
		boolean defined = definition == null;
		if (defined) {
			definition = PreferenceDefinition.newPreferenceDefinition(PREFERENCE, null, HashSet.class);
			PersistenceServerHelper.manager.insert(definition);
		}
		try {
			MultiValuedPreferenceInstance type = MultiValuedPreferenceInstance.newMultiValuedPreferenceInstance();
			type.setValueValue(" com.example.MachinedPart ");
			MultiValuedPreferenceInstance empty = MultiValuedPreferenceInstance.newMultiValuedPreferenceInstance();
			empty.setValueValue(" ");
			PreferenceHelper.service.setValue(PREFERENCE, "WINDCHILL", Arrays.asList(type, empty), Boolean.FALSE);
			assertEquals(Collections.singleton("com.example.MachinedPart"), ERPMaterialConfigurationHelper.service.getSoftTypesForAutomatedERPMaterialCreation(null));
		}
		finally {
			PreferenceHelper.service.deleteSitePreferenceInstance(PREFERENCE, "WINDCHILL");
			if (defined)
				PersistenceServerHelper.manager.remove(definition);
		}
	}
}
