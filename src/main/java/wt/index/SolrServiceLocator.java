package wt.index;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;

import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTProperties;

public final class SolrServiceLocator {
	private static final Logger logger = LogR.getLogger(SolrServiceLocator.class.getName());
	private static final String SOLR_URL_PROPERTY = "wt.index.solrHost";
	private static final String DEFAULT_SOLR_URL = "http://localhost:8983/solr";
	private static final Map<String, SolrService> services = new ConcurrentHashMap<String, SolrService>();

	private SolrServiceLocator() {
	}

	public static SolrService getSolrService(String library, boolean refresh) {
		if (refresh) {
			services.remove(library);
		}
		return services.computeIfAbsent(library, name -> new SolrService());
	}

	public static String getShard(String core) {
		String url = getSolrUrl();
		url = url.substring(url.indexOf("://") + 3);
		return (url.endsWith("/") ? url : url + "/") + core;
	}

	public static Object query(String collections, Object query) throws WTException {
		String core = collections.split(",")[0].trim();
		try (SolrClient client = newClient()) {
			return client.query(core, (SolrQuery) query);
		} catch (SolrServerException | IOException | RuntimeException e) {
			throw new WTException(e);
		}
	}

	private static SolrClient newClient() {
		HttpSolrClient.Builder builder = new HttpSolrClient.Builder(getSolrUrl());
		if (IndexConstants.SOLR_HTTP_TIMEOUT > 0) {
			builder.withSocketTimeout(IndexConstants.SOLR_HTTP_TIMEOUT);
		}
		return builder.build();
	}

	private static String getSolrUrl() {
		try {
			return WTProperties.getServerProperties().getProperty(SOLR_URL_PROPERTY, DEFAULT_SOLR_URL);
		} catch (IOException e) {
			logger.warn("Reading " + SOLR_URL_PROPERTY + ": " + e);
			return DEFAULT_SOLR_URL;
		}
	}
}
