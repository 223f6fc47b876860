package wt.pds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlSurrogateMaster;
import wt.access.AclEntryLink;
import wt.access.WTAclEntry;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;

/**
 * Reads query rows as their callers expect them: numeric columns as BigDecimal, the
 * columns of the result builder's item builders, and links whose key sits in a role's table.
 */
public class SQLDatabasePdsTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void selectsNumericColumnsAndItemBuilderColumnsAsBigDecimal() throws Exception {
		AccessControlSurrogateMaster master = (AccessControlSurrogateMaster) PersistenceHelper.manager
				.store(AccessControlSurrogateMaster.newAccessControlSurrogateMaster());
		long id = PersistenceHelper.getObjectIdentifier(master).getId();
		ClassAttribute idColumn = new ClassAttribute(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id");
		QuerySpec spec = new QuerySpec();
		spec.setAdvancedQueryEnabled(true);
		int index = spec.appendClassList(AccessControlSurrogateMaster.class, false);
		spec.appendSelect(idColumn, new int[] { index }, false);
		spec.getResultBuilder().addItemBuilder(new AttributeItemBuilder(new ColumnExpression[] { idColumn }, new int[] { index }, false));
		spec.getResultBuilder().addItemBuilder(new AttributeItemBuilder(new ColumnExpression[] { new ConstantExpression(Integer.valueOf(1)) }, new int[0], false));
		spec.appendWhere(new SearchCondition(idColumn, SearchCondition.EQUAL, new ConstantExpression(Long.valueOf(id))), new int[] { index });
		Object[] row = (Object[]) PersistenceServerHelper.manager.query(spec).nextElement();
		PersistenceHelper.manager.delete(master);
		assertEquals(3, row.length);
		assertEquals(BigDecimal.valueOf(id), row[0]);
		assertEquals(BigDecimal.valueOf(id), row[1]);
		assertEquals(BigDecimal.ONE, row[2]);
	}

	@Test
	public void selectsAFunctionGivenNoFromIndexOverTheFirstClass() throws Exception {
		AccessControlSurrogateMaster master = (AccessControlSurrogateMaster) PersistenceHelper.manager
				.store(AccessControlSurrogateMaster.newAccessControlSurrogateMaster());
		long id = PersistenceHelper.getObjectIdentifier(master).getId();
		ClassAttribute idColumn = new ClassAttribute(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id");
		QuerySpec spec = new QuerySpec();
		spec.setAdvancedQueryEnabled(true);
		spec.appendClassList(AccessControlSurrogateMaster.class, false);
		spec.appendSelect(SQLFunction.newSQLFunction("MAX", idColumn), new int[] {}, false);
		spec.appendWhere(new SearchCondition(idColumn, SearchCondition.EQUAL, new ConstantExpression(Long.valueOf(id))), new int[] { 0 });
		Object[] row = (Object[]) PersistenceServerHelper.manager.query(spec).nextElement();
		PersistenceHelper.manager.delete(master);
		assertEquals(BigDecimal.valueOf(id), row[0]);
	}

	@Test
	public void navigatesALinkKeyedInTheEntryTable() throws Exception {
		AccessControlSurrogateMaster acl = (AccessControlSurrogateMaster) PersistenceHelper.manager
				.store(AccessControlSurrogateMaster.newAccessControlSurrogateMaster());
		WTAclEntry entry = WTAclEntry.newWTAclEntry();
		entry.setAcl(acl);
		entry.setOwner("test");
		PersistenceServerHelper.manager.insert(entry);
		try {
			QueryResult entries = PersistenceHelper.manager.navigate(acl, AclEntryLink.ENTRY_ROLE, AclEntryLink.class, true);
			QueryResult links = PersistenceHelper.manager.navigate(acl, AclEntryLink.ENTRY_ROLE, AclEntryLink.class, false);
			assertEquals(1, entries.size());
			assertEquals(entry, entries.nextElement());
			assertEquals(1, links.size());
			AclEntryLink link = (AclEntryLink) links.nextElement();
			assertEquals(entry, link.getEntry());
			assertTrue(PersistenceHelper.getObjectIdentifier(acl).equals(link.getRoleAObjectRef().getKey()));
		} finally {
			PersistenceServerHelper.manager.remove(entry);
			PersistenceHelper.manager.delete(acl);
		}
	}
}
