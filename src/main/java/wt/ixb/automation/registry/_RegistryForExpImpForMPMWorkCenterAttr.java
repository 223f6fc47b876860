/*
 * Registers handler ExpImpForMPMWorkCenterAttr for class MPMWorkCenter as an "Attribute" entry
 * with no superclasses.
 */
package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForMPMWorkCenterAttr implements RegistryForHandlers {

	@Override
	public Entry create() {
		// no entries
		List<String> entryA = Arrays.asList(new String[] {});
		// no values
		List<String> entryB = Arrays.asList(new String[] {});

		// Empty superclass and value lists go to the constructor, and Arrays.asList makes them
		// fixed-size.
		return new Entry("", "com.ptc.windchill.mpml.resource.MPMWorkCenter", "com.ptc.windchill.mpml.ixb.handlers.forclasses.attr.ExpImpForMPMWorkCenterAttr", "Attribute", "default", "both",
				new Superclasses(entryA), entryB);
	}
}
