package wt.pds;

import static org.junit.Assert.assertEquals;

import java.sql.Types;

import org.junit.Test;

import wt.fc.TableOfNumber;
import wt.fc.TableOfVarchar2;
import wt.introspection.ColumnDescriptor;
import wt.introspection.WTIntrospector;

public class DatabaseInfoUtilitiesTest {

	@Test
	public void scalarArrayTypesHaveOneItemColumn() throws Exception {
		assertEquals("TABLE_OF_NUMBER", WTIntrospector.getClassInfo(TableOfNumber.class).getValue("ObjectName"));
		ColumnDescriptor[] columns = DatabaseInfoUtilities.getValidColumnDescriptors(WTIntrospector.getClassInfo(TableOfVarchar2.class));
		assertEquals(1, columns.length);
		assertEquals(Types.VARCHAR, columns[0].getSQLType());
	}
}
