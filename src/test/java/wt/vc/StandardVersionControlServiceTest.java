package wt.vc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import wt.doc.WTDocument;

/**
 * A new iteration made without copying the attributes of its predecessor stays in the predecessor's version.
 */
public class StandardVersionControlServiceTest {

	@Test
	public void blankIterationKeepsTheVersionOfItsPredecessor() throws Exception {
		WTDocument doc = WTDocument.newWTDocument();
		VersionControlHelper.setVersionIdentifier(doc, VersionIdentifier.newVersionIdentifier());
		VersionControlHelper.setIterationIdentifier(doc, IterationIdentifier.newIterationIdentifier());
		Versioned next = (Versioned) new StandardVersionControlService().newIteration(doc, false);
		assertEquals(VersionControlHelper.getVersionIdentifier(doc).getValue(), VersionControlHelper.getVersionIdentifier(next).getValue());
	}
}
