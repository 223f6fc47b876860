package wt.iba.definition;

import wt.iba.definition.litedefinition.AbstractAttributeDefinizerView;

public class DefinitionLoader {

	public static AbstractAttributeDefinizerView getAttributeDefinizer(String path) {
		return DefinitionLoaderWithCache.getAttributeDefinizerView(path, false);
	}
}
