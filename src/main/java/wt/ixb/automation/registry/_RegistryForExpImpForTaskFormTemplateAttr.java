/*
 * Registers handler ExpImpForTaskFormTemplateAttr for class TaskFormTemplate as an "Attribute"
 * entry.
 */
package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForTaskFormTemplateAttr implements RegistryForHandlers {

	@Override
	public Entry create() {
		// no entries
		List<String> entryA = Arrays.asList(new String[] {});
		// no values
		List<String> entryB = Arrays.asList(new String[] {});

		// This entry shares its target class with the "Class" entry for TaskFormTemplate but
		// passes an empty first argument.
		return new Entry("", "wt.workflow.templates.TaskFormTemplate",
				"com.ptc.netmarkets.workflow.taskformtemplates.ixb.handlers.forclasses.attr.ExpImpForTaskFormTemplateAttr", "Attribute", "default", "both", new Superclasses(entryA), entryB);
	}
}
