/*
 * Registers handler ExpImpForWorkflowTaskTabAttr for class WorkflowTaskTab as an "Attribute"
 * entry.
 */
package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForWorkflowTaskTabAttr implements RegistryForHandlers {

	@Override
	public Entry create() {
		// no entries
		List<String> entryA = Arrays.asList(new String[] {});
		// no values
		List<String> entryB = Arrays.asList(new String[] {});

		// Both lists are fixed-size views from Arrays.asList over empty arrays, so adding to
		// either throws UnsupportedOperationException.
		return new Entry("", "com.ptc.netmarkets.workflow.WorkflowTaskTab",
				"com.ptc.netmarkets.workflow.taskformtemplates.ixb.handlers.forclasses.attr.ExpImpForWorkflowTaskTabAttr", "Attribute", "default", "both", new Superclasses(entryA), entryB);
	}
}
