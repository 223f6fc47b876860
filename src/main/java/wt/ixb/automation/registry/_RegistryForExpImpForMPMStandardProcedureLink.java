/*
 * Registers handler ExpImpForMPMStandardProcedureLink for class MPMStandardProcedureLink as a
 * "Class" entry.
 */
package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForMPMStandardProcedureLink implements RegistryForHandlers {

	@Override
	public Entry create() {
		// no entries
		List<String> entryA = Arrays.asList(new String[] {});
		// no values
		List<String> entryB = Arrays.asList(new String[] {});

		// Class entries pass the short type name first, while the attribute entry for this same
		// class passes an empty string.
		return new Entry("MPMStandardProcedureLink", "com.ptc.windchill.mpml.MPMStandardProcedureLink",
				"com.ptc.windchill.mpml.ixb.handlers.forclasses.ExpImpForMPMStandardProcedureLink", "Class", "default", "both", new Superclasses(entryA), entryB);
	}
}
