/*
 * Registers handler ExpImpForMPMSkillMasterAttr for class MPMSkillMaster as an "Attribute" entry
 * with no superclasses.
 */
package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForMPMSkillMasterAttr implements RegistryForHandlers {

	@Override
	public Entry create() {
		// no entries
		List<String> entryA = Arrays.asList(new String[] {});
		// no values
		List<String> entryB = Arrays.asList(new String[] {});

		// Each call builds a new Entry, and the first argument is empty, as in the other attribute
		// entries.
		return new Entry("", "com.ptc.windchill.mpml.resource.MPMSkillMaster", "com.ptc.windchill.mpml.ixb.handlers.forclasses.attr.ExpImpForMPMSkillMasterAttr", "Attribute", "default", "both", new Superclasses(
				entryA), entryB);
	}
}
