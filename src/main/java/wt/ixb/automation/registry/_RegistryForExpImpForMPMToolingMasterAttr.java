/*
 * Registers handler ExpImpForMPMToolingMasterAttr for class MPMToolingMaster as an "Attribute"
 * entry with no superclasses.
 */
package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForMPMToolingMasterAttr implements RegistryForHandlers {

	@Override
	public Entry create() {
		// no entries
		List<String> entryA = Arrays.asList(new String[] {});
		// no values
		List<String> entryB = Arrays.asList(new String[] {});

		// Each call creates a fresh Entry and fresh empty lists, so callers share no state through
		// this method.
		return new Entry("", "com.ptc.windchill.mpml.resource.MPMToolingMaster",
				"com.ptc.windchill.mpml.ixb.handlers.forclasses.attr.ExpImpForMPMToolingMasterAttr", "Attribute", "default", "both", new Superclasses(entryA), entryB);
	}
}
