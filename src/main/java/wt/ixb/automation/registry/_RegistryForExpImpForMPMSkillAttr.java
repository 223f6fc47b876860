/*
 * Registers handler ExpImpForMPMSkillAttr for class MPMSkill as an "Attribute" entry.
 */
package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForMPMSkillAttr implements RegistryForHandlers {

	@Override
	public Entry create() {
		// no entries
		List<String> entryA = Arrays.asList(new String[] {});
		// no values
		List<String> entryB = Arrays.asList(new String[] {});

		// Attribute entries pass an empty first argument, and both lists are fixed-size because
		// Arrays.asList wraps the arrays.
		return new Entry("", "com.ptc.windchill.mpml.resource.MPMSkill", "com.ptc.windchill.mpml.ixb.handlers.forclasses.attr.ExpImpForMPMSkillAttr", "Attribute", "default", "both", new Superclasses(entryA),
				entryB);
	}
}
