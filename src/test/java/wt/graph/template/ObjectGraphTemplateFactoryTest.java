package wt.graph.template;

import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs ObjectGraphTemplateFactory as the README does, for wt.doc.WTDocument: the walk passes the link classes (whose
 * roleAObjectRef is a WTReference), and the defragmented template keeps the document's master-iteration edges.
 */
public class ObjectGraphTemplateFactoryTest {

	@Test
	public void buildsTheExportTemplateOfADocument() throws Exception {
		String out = new ChildJvm(null).run(ObjectGraphTemplateFactory.class.getName(), "wt.doc.WTDocument");
		int defragmented = out.indexOf("\nDefragmented graph for: wt.doc.WTDocument\n   Node[0]: wt.doc.WTDocument, ID: ");
		assertTrue(out, out.startsWith("0\n") && defragmented > 0 && !out.contains("Exception"));
		assertTrue(out, Pattern.compile("Edge\\[\\d+\\]: wt.doc.MasterIteration, ID: \\S+\n      Role A Node: wt.doc.WTDocumentMaster, ")
				.matcher(out.substring(defragmented)).find());
	}
}
