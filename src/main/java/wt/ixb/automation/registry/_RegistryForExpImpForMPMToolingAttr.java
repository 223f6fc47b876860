/*
 * Registers handler ExpImpForMPMToolingAttr for class MPMTooling as an "Attribute" entry, beside
 * the "Class" entry for that class.
 */
package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForMPMToolingAttr implements RegistryForHandlers {

	@Override
	public Entry create() {
		// no entries
		List<String> entryA = Arrays.asList(new String[] {});
		// no values
		List<String> entryB = Arrays.asList(new String[] {});

		// An empty first argument goes with the kind "Attribute" in all of these entries.
		return new Entry("", "com.ptc.windchill.mpml.resource.MPMTooling", "com.ptc.windchill.mpml.ixb.handlers.forclasses.attr.ExpImpForMPMToolingAttr", "Attribute", "default", "both", new Superclasses(
				entryA), entryB);
	}
}
