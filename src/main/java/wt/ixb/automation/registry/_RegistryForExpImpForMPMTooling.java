/*
 * Registers handler ExpImpForMPMTooling for class MPMTooling as a "Class" entry named MPMTooling.
 */
package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForMPMTooling implements RegistryForHandlers {

	@Override
	public Entry create() {
		// no entries
		List<String> entryA = Arrays.asList(new String[] {});
		// no values
		List<String> entryB = Arrays.asList(new String[] {});

		// The arguments "default" and "both" match every other entry shown, so only the names and
		// the kind vary.
		return new Entry("MPMTooling", "com.ptc.windchill.mpml.resource.MPMTooling", "com.ptc.windchill.mpml.ixb.handlers.forclasses.ExpImpForMPMTooling", "Class", "default", "both", new Superclasses(
				entryA), entryB);
	}
}
