/*
 * Registers handler ExpImpForOptionSetChoiceRuleMasterLink for class OptionSetChoiceRuleMasterLink
 * as a "Class" entry with no superclasses.
 */
package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForOptionSetChoiceRuleMasterLink implements RegistryForHandlers {

	@Override
	public Entry create() {
		// no entries
		List<String> entryA = Arrays.asList(new String[] {});
		// no values
		List<String> entryB = Arrays.asList(new String[] {});

		// The handler and the target are plain strings, so renaming either class is not caught at
		// compile time.
		return new Entry("OptionSetChoiceRuleMasterLink", "com.ptc.windchill.option.model.OptionSetChoiceRuleMasterLink",
				"com.ptc.windchill.option.ixb.handlers.ExpImpForOptionSetChoiceRuleMasterLink", "Class", "default", "both", new Superclasses(entryA), entryB);
	}
}
