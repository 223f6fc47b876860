/*
 * Registers handler ExpImpForMPMWorkCenter for class MPMWorkCenter as a "Class" entry named
 * MPMWorkCenter.
 */
package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForMPMWorkCenter implements RegistryForHandlers {

	@Override
	public Entry create() {
		// no entries
		List<String> entryA = Arrays.asList(new String[] {});
		// no values
		List<String> entryB = Arrays.asList(new String[] {});

		// The short name matches the simple class name in the second argument, as in each "Class"
		// entry here.
		return new Entry("MPMWorkCenter", "com.ptc.windchill.mpml.resource.MPMWorkCenter", "com.ptc.windchill.mpml.ixb.handlers.forclasses.ExpImpForMPMWorkCenter", "Class", "default", "both",
				new Superclasses(entryA), entryB);
	}
}
