package wt.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.Test;

public class DatastoreFunctionTest {

	@Test
	public void mainListsFunctionsWithTheirSqlNames() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			DatastoreFunction.main(new String[0]);
		}
		finally {
			System.setOut(out);
		}
		String listing = buffer.toString("UTF-8");
		assertTrue(listing, listing.contains("UPPER: upper"));
		assertTrue(listing, listing.contains("aggregate=false"));
	}

	@Test
	public void resultTypesFollowTheFunctionAndItsArguments() throws Exception {
		assertEquals(String.class.getName(), DatastoreFunction.getJavaType(DatastoreFunction.SOUNDEX, null, 1));
		assertEquals(BigDecimal.class.getName(), DatastoreFunction.getJavaType(DatastoreFunction.ROUND, null, 1));
	}
}
