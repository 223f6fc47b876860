package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForUfidAttr implements RegistryForHandlers {

	@Override
	public Entry create() {
		List<String> entryA = Arrays.asList(new String[] {});
		List<String> entryB = Arrays.asList(new String[] {});
		return new Entry("", "wt.ufid.Federatable", "wt.ixb.handlers.forattributes.ExpImpForUfidAttr", "Attribute", "default", "both", new Superclasses(entryA), entryB);
	}
}
