package wt.ixb.automation.registry;

import java.util.Arrays;
import java.util.List;

public class _RegistryForExpImpForLocalIdAttr implements RegistryForHandlers {

	@Override
	public Entry create() {
		List<String> entryA = Arrays.asList(new String[] {});
		List<String> entryB = Arrays.asList(new String[] {});
		return new Entry("", "wt.fc.Persistable", "wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr", "Attribute", "default", "both", new Superclasses(entryA), entryB);
	}
}
