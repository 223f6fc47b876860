/*
 * Registers handler ExpImpForWorkflowTaskTab for class WorkflowTaskTab as a "Class" entry named
 * WorkflowTaskTab.
 */
package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForWorkflowTaskTab implements RegistryForHandlers {

	@Override
	public Entry create() {
		// no entries
		List<String> entryA = Arrays.asList(new String[] {});
		// no values
		List<String> entryB = Arrays.asList(new String[] {});

		// The handler and target classes are given as strings, so neither class has to be on the
		// compile classpath.
		return new Entry("WorkflowTaskTab", "com.ptc.netmarkets.workflow.WorkflowTaskTab",
				"com.ptc.netmarkets.workflow.taskformtemplates.ixb.handlers.forclasses.ExpImpForWorkflowTaskTab", "Class", "default", "both", new Superclasses(entryA), entryB);
	}
}
