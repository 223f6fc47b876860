/*
 * Registers handler ExpImpForMPMWorkCenterMasterAttr for class MPMWorkCenterMaster as an
 * "Attribute" entry.
 */
package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForMPMWorkCenterMasterAttr implements RegistryForHandlers {

	@Override
	public Entry create() {
		// no entries
		List<String> entryA = Arrays.asList(new String[] {});
		// no values
		List<String> entryB = Arrays.asList(new String[] {});

		// This follows the same argument pattern as the other attribute entries: an empty first
		// argument, "default", "both", and empty superclass and value lists.
		return new Entry("", "com.ptc.windchill.mpml.resource.MPMWorkCenterMaster",
				"com.ptc.windchill.mpml.ixb.handlers.forclasses.attr.ExpImpForMPMWorkCenterMasterAttr", "Attribute", "default", "both", new Superclasses(entryA), entryB);
	}
}
