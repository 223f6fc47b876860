package wt.epm;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * A CAD document stored in the R80 stream layout (version tag, superclass data, then its own fields) reads back.
 */
public class EPMDocumentTest {

	@Test
	public void readsR80Layout() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeLong(EPMDocument.R80_EXTERNALIZATION_VERSION_UID);
			new EPMDocument().super_writeExternal_EPMDocument(out);
			Object[] fields = { null, null, null, 0, "R80", false, EPMDocument.FTS_GENERIC, null, false, null, false, null, 7, null, true,
					null, null, null, false, null, null, null, null };
			for (Object field : fields) {
				if (field instanceof Integer)
					out.writeInt((Integer) field);
				else if (field instanceof Boolean)
					out.writeBoolean((Boolean) field);
				else
					out.writeObject(field);
			}
		}
		EPMDocument read = new EPMDocument();
		read.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("R80", read.getDescription());
		assertEquals(EPMDocument.FTS_GENERIC, read.getFamilyTableStatus());
		assertEquals(7, read.getRevisionNumber());
	}
}
