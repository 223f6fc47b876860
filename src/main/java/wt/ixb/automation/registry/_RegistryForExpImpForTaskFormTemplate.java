/*
 * Registers handler ExpImpForTaskFormTemplate for class TaskFormTemplate as a "Class" entry named
 * TaskFormTemplate.
 */
package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForTaskFormTemplate implements RegistryForHandlers {

	@Override
	public Entry create() {
		// no entries
		List<String> entryA = Arrays.asList(new String[] {});
		// no values
		List<String> entryB = Arrays.asList(new String[] {});

		// Each call returns a new Entry, and the empty superclass list passes no parent class
		// names.
		return new Entry("TaskFormTemplate", "wt.workflow.templates.TaskFormTemplate",
				"com.ptc.netmarkets.workflow.taskformtemplates.ixb.handlers.forclasses.ExpImpForTaskFormTemplate", "Class", "default", "both", new Superclasses(entryA), entryB);
	}
}
