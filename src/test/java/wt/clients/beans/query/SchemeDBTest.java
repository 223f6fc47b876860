package wt.clients.beans.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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

	@Test
	public void mainPrintsTheClassesOfTheChooserOptions() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			SchemeDB.main(new String[0]);
		}
		finally {
			System.setOut(out);
		}
		String printed = buffer.toString("UTF-8");
		assertTrue(printed, printed.contains("WTPart Master") && printed.contains("Life Cycle Template"));
	}
}
