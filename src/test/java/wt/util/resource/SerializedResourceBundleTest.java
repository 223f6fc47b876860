package wt.util.resource;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SerializedResourceBundleTest {

	@Test
	public void mainListsTheEntriesOfABundle() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			SerializedResourceBundle.main(new String[] { "wt.lifecycle.StateRB", "de" });
		}
		finally {
			System.setOut(out);
		}
		String listing = buffer.toString("UTF-8");
		assertTrue(listing, listing.contains("INWORK.order=1"));
		assertTrue(listing, listing.contains("RELEASED.order=3"));
		assertTrue(listing, listing.contains("CANCELLED.display="));
	}
}
