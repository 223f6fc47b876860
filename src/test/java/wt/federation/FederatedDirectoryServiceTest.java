package wt.federation;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infoengine.au.NamingService;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;

/**
 * Stores a directory service over the site's directory server, with a translation table that maps its people to
 * URL proxies, and queries it through the federation service (210): the query becomes a search filter of the
 * directory, whose entries come back as proxies of that service; a condition on a field that the table does not map
 * finds nothing.
 */
public class FederatedDirectoryServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void findsDirectoryEntriesThroughTheFederationService() throws Exception {
		String name = "directory" + System.nanoTime();
		Hashtable fields = new Hashtable();
		fields.put(ProxyURLData.URL_LOCATION, "uid");
		fields.put(ProxyURLData.DISPLAY_NAME, "cn");
		Hashtable translations = new Hashtable();
		translations.put(ProxyURLData.class, fields);
		translations.put("inetorgperson", ProxyURLData.class);
		Hashtable filters = new Hashtable();
		filters.put(ProxyURLData.class, "objectClass=inetOrgPerson");
		DirectoryTranslationTable table = new DirectoryTranslationTable();
		table.setTableName(name);
		table.setTranslationTable(translations);
		table.setClassFilterTable(filters);
		String provider = NamingService.getDirectoryProvider();
		FederatedDirectoryService service = FederatedDirectoryService.newFederatedDirectoryService(name,
				provider.substring(0, provider.length() - 1), "ou=people,o=site", name);
		service.setActionURLTemplate("com.ptc.findObjects", "{searchBase}?uid?{searchScope}?{filter}");
		table = (DirectoryTranslationTable) PersistenceHelper.manager.store(table);
		service = (FederatedDirectoryService) PersistenceHelper.manager.store(service);
		try {
			QuerySpec spec = new QuerySpec(ProxyURLData.class);
			spec.appendWhere(new SearchCondition(ProxyURLData.class, ProxyURLData.URL_LOCATION, SearchCondition.LIKE, "wc%"), new int[] { 0 });
			QueryResult result = FederationHelper.service.findObjects(spec, new String[] { name }, false);
			assertEquals(1, result.size());
			ProxyURLData proxy = (ProxyURLData) result.nextElement();
			assertEquals("wcadmin", proxy.getUrlLocation());
			assertEquals("uid=wcadmin,ou=people,o=site", proxy.getSourceObjectId());
			assertEquals(name, proxy.getServiceId().getServiceName());

			spec = new QuerySpec(ProxyURLData.class);
			spec.appendWhere(new SearchCondition(ProxyURLData.class, ProxyURLData.URL_LOCATION, SearchCondition.EQUAL, "wcadmin"), new int[] { 0 });
			spec.appendAnd();
			spec.appendNot();
			spec.appendWhere(new SearchCondition(ProxyURLData.class, ProxyURLData.DISPLAY_NAME, SearchCondition.EQUAL, "wcadmin"), new int[] { 0 });
			assertEquals(0, FederationHelper.service.findObjects(spec, new String[] { name }, false).size());

			spec = new QuerySpec(ProxyURLData.class);
			spec.appendWhere(new SearchCondition(ProxyURLData.class, "sourceObjectId", SearchCondition.EQUAL, "uid=wcadmin,ou=people,o=site"), new int[] { 0 });
			assertEquals(0, FederationHelper.service.findObjects(spec, new String[] { name }, false).size());
		}
		finally {
			PersistenceHelper.manager.delete(service);
			PersistenceHelper.manager.delete(table);
		}
	}
}
