package wt.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class WTPartTest {

	@Test
	public void aPartStoredUnderTheOldestLayoutReadsBackItsOwnFields() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream output = new ObjectOutputStream(bytes);
		output.writeLong(WTPart.R30_EXTERNALIZATION_VERSION_UID);
		new WTPart().super_writeExternal_WTPart(output);
		output.writeObject(null);
		output.writeBoolean(true);
		output.writeObject(null);
		output.writeObject(null);
		output.writeObject(PartType.getPartTypeDefault().toString());
		output.writeObject(Source.getSourceDefault().toString());
		output.writeObject(null);
		output.close();

		WTPart part = new WTPart();
		part.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertTrue(part.hasContents);
		assertEquals(Source.getSourceDefault(), part.source);
	}

	@Test
	public void aPartStoredUnderTheR80LayoutReadsBackItsOwnFields() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream output = new ObjectOutputStream(bytes);
		output.writeLong(WTPart.R80_EXTERNALIZATION_VERSION_UID);
		new WTPart().super_writeExternal_WTPart(output);
		output.writeObject(null);
		output.writeObject(null);
		output.writeObject(PartType.getPartTypeDefault().getStringValue());
		output.writeObject(Source.getSourceDefault().getStringValue());
		for (int i = 0; i < 5; i++) {
			output.writeObject(null);
		}
		output.writeBoolean(true);
		for (int i = 0; i < 3; i++) {
			output.writeObject(null);
		}
		output.close();

		WTPart part = new WTPart();
		part.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertTrue(part.hasContents);
		assertEquals(Source.getSourceDefault(), part.source);
	}
}
