package wt.clients.beans.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SchemeDBTest {

	@Test
	public void mapsSortedClassLabelsToSchemes() {
		SchemeDB db = new SchemeDB(new Object[][] {
			{ "wt.part.WTPartMaster", "C:wt.part.WTPartMaster; G:Part Master; A:number; A:name" },
			{ "wt.doc.WTDocument", "C:wt.doc.WTDocument; G:Document; A:number; A:name" },
			{ "group", "wt.doc.WTDocument" }
		});
		assertArrayEquals(new String[] { "WTDocument", "WTPart Master" }, db.getClassLabels());
		assertEquals("wt.part.WTPartMaster", db.getScheme("WTPart Master").getSchema().getBusinessInfo().getClassname());
		assertEquals("WTDocument", db.getSchemeByClass("wt.doc.WTDocument").getName());
	}
}
