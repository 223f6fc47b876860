/*
 * Registers handler ExpImpForMPMStandardProcedureLinkAttr for class MPMStandardProcedureLink as an
 * "Attribute" entry.
 */
package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForMPMStandardProcedureLinkAttr implements RegistryForHandlers {

	@Override
	public Entry create() {
		// no entries
		List<String> entryA = Arrays.asList(new String[] {});
		// no values
		List<String> entryB = Arrays.asList(new String[] {});

		// Both lists are empty and fixed-size, since Arrays.asList wraps empty arrays, so neither
		// accepts additions.
		return new Entry("", "com.ptc.windchill.mpml.MPMStandardProcedureLink",
				"com.ptc.windchill.mpml.ixb.handlers.forclasses.attr.ExpImpForMPMStandardProcedureLinkAttr", "Attribute", "default", "both", new Superclasses(entryA), entryB);
	}
}
