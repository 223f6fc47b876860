package wt.index;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.common.util.NamedList;

import wt.log4j.LogR;
import wt.util.WTProperties;

public final class CoreManagerFactory {

	private static final String SOLR_URL_PROPERTY = "wt.index.solrHost";
	private static final String DEFAULT_SOLR_URL = "http://localhost:8983/solr";

	private static final Logger logger = LogR.getLogger(CoreManagerFactory.class.getName());

	private static final Map<String, CoreManager> managers = new ConcurrentHashMap<String, CoreManager>();

	private CoreManagerFactory() {
	}

	public static CoreManager getCoreManager(String coreName) {
		return managers.computeIfAbsent(coreName, name -> new SolrCoreManager());
	}

	private static final class SolrCoreManager implements CoreManager {

		public boolean isIndexEnabled(String coreName) {
			String url = DEFAULT_SOLR_URL;
			try {
				url = WTProperties.getServerProperties().getProperty(SOLR_URL_PROPERTY, DEFAULT_SOLR_URL);
			}
			catch (IOException e) {
				logger.warn("Reading " + SOLR_URL_PROPERTY + ": " + e);
			}
			try (SolrClient client = new HttpSolrClient.Builder(url).build()) {
				NamedList<Object> status = CoreAdminRequest.getStatus(coreName, client).getCoreStatus(coreName);
				return status != null && status.size() > 0;
			}
			catch (SolrServerException | IOException | RuntimeException e) {
				logger.warn("Index core \"" + coreName + "\" is not reachable at " + url + ": " + e);
				return false;
			}
		}
	}
}
