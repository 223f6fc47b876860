package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForAdHocAclEntrySetAttr implements RegistryForHandlers {

	@Override
	public Entry create() {
		List<String> entryA = Arrays.asList(new String[] {});
		List<String> entryB = Arrays.asList(new String[] {});
		return new Entry("", "wt.access.AdHocControlled", "wt.access.ixb.handlers.forattributes.ExpImpForAdHocAclEntrySetAttr", "Attribute", "default", "both", new Superclasses(entryA), entryB);
	}
}
