package wt.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InvalidClassException;

import org.junit.Test;

import wt.doc.WTDocumentConfigSpec;

public class EncoderTest {

	@Test
	public void decodeReadsAConfigSpecButNoClassOutsideTheProject() throws Exception {
		assertTrue(Encoder.decode(Encoder.encode(WTDocumentConfigSpec.newWTDocumentConfigSpec())) instanceof WTDocumentConfigSpec);
		try {
			Encoder.decode(Encoder.encode(new File("notes.txt")));
			fail("a java.io.File was decoded");
		} catch (InvalidClassException expected) {
		}
	}
}
