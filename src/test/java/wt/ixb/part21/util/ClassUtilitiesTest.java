package wt.ixb.part21.util;

import static org.junit.Assert.fail;

import org.junit.Test;

import wt.util.WTException;

public class ClassUtilitiesTest {

	@Test
	public void tagNameOfClassWithoutXmlTypeIsACheckedError() throws Exception {
		try {
			ClassUtilities.getXmlTagName(new Object());
			fail("a tag name was given for a class without XmlType");
		} catch (WTException expected) {
		}
	}
}
