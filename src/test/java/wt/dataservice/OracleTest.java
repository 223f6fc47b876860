package wt.dataservice;

import static org.junit.Assert.assertTrue;

import java.sql.Types;

import org.junit.Test;

public class OracleTest {

	@Test
	public void clobNeedsLobOperations() {
		assertTrue(Oracle.isSqlTypeLob(Types.CLOB));
	}
}
