package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForOwnershipAttr implements RegistryForHandlers {

	@Override
	public Entry create() {
		List<String> entryA = Arrays.asList(new String[] {});
		List<String> entryB = Arrays.asList(new String[] {});
		return new Entry("", "wt.ownership.Ownable", "wt.ownership.ixb.handlers.forattributes.ExpImpForOwnershipAttr", "Attribute", "default", "both", new Superclasses(entryA), entryB);
	}
}
