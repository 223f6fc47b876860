package wt.graph.processor;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import wt.folder.Cabinet;
import wt.folder.SubFolder;
import wt.folder.SubFolderLink;
import wt.graph.ObjectGraphEdge;
import wt.graph.ObjectGraphNode;
import wt.graph.template.ObjectGraphEdgeTemplate;
import wt.graph.template.ObjectGraphEdgeTemplateFactory;
import wt.graph.template.ObjectGraphNodeTemplate;
import wt.graph.template.ObjectGraphNodeTemplateFactory;
import wt.transfer.filter.ExportObjectGraphTemplate;

public class ApplicationProcessingModeVisitorTest {

	private static final String NODE = "wt.transfer.filter.ExportObjectGraphNodeTemplate";
	private static final String EDGE = "wt.transfer.filter.ExportObjectGraphEdgeTemplate";

	@Test
	public void doesNotWalkBelowAnExcludedEdge() throws Exception {
		ObjectGraphNodeTemplate cabinet = ObjectGraphNodeTemplateFactory.newNodeTemplate(Cabinet.class.getName(), NODE);
		ObjectGraphNodeTemplate folder = ObjectGraphNodeTemplateFactory.newNodeTemplate(SubFolder.class.getName(), NODE);
		ObjectGraphEdgeTemplate edge = ObjectGraphEdgeTemplateFactory.newEdgeTemplate(cabinet, folder, SubFolderLink.class.getName(), EDGE);
		edge.setExcluded(Boolean.TRUE);
		ExportObjectGraphTemplate template = new ExportObjectGraphTemplate();
		template.setRoot(cabinet);
		template.setNodeList(new ObjectGraphNode[] { cabinet, folder });
		template.setEdgeList(new ObjectGraphEdge[] { edge });
		ApplicationProcessingModeVisitor visitor = new ApplicationProcessingModeVisitor(NODE, EDGE, new ExportObjectGraphTemplate(), template);

		Cabinet parent = new Cabinet();
		SubFolder child = new SubFolder();
		assertFalse(visitor.visit(parent, SubFolderLink.newSubFolderLink(parent, child), child, 1, false));
	}
}
