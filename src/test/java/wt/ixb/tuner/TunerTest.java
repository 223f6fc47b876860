package wt.ixb.tuner;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import wt.facade.ixb.IxbDocument;
import wt.ixb.publicforapps.IxbHelper;

public class TunerTest {

	private static IxbDocument parse(String xml) throws Exception {
		return IxbHelper.newIxbDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false);
	}

	@Test
	public void keepsUnmatchedTagWhenLastRuleIsChangeTag() throws Exception {
		IxbDocument rules = parse("<systemSettings><mappingRules>"
				+ "<COPY><tag>number</tag><value>*</value></COPY>"
				+ "<CHANGE_TAG><tag>oldName</tag><newTag>newName</newTag></CHANGE_TAG>"
				+ "</mappingRules></systemSettings>");
		IxbDocument doc = parse("<part><oldName>x</oldName><number>42</number></part>");
		IxbDocument tuned = new Tuner(rules, null).tuneXMLFile(doc);
		assertEquals("part", tuned.getTag());
		assertEquals("42", tuned.getValue("number"));
		assertEquals("x", tuned.getValue("newName"));
	}
}
