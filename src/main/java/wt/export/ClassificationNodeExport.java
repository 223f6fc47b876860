package wt.export;

import wt.csm.navigation.ClassificationNode;

public class ClassificationNodeExport {

	public static String getClassificationNodeLocation(ClassificationNode node, String below) {
		if (node == null) {
			return below;
		}
		String location = (below == null) ? node.getName() : node.getName() + "/" + below;
		return getClassificationNodeLocation(node.getParent(), location);
	}
}
