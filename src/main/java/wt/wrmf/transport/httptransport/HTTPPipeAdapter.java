package wt.wrmf.transport.httptransport;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import wt.util.WTProperties;
import wt.wrmf.transport.Pipe;

public abstract class HTTPPipeAdapter implements Pipe {

	public static final boolean RECONN_SUPPORTED;

	static {
		try {
			RECONN_SUPPORTED = WTProperties.getServerProperties().getProperty("wt.wrmf.transport.httptransport.reconnectionSupported", true);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static InputStream pullInPartial(String url, String range) throws IOException {
		return pullInPartial(url, range, null, null);
	}

	public static InputStream pullInPartial(String url, String range, String bid, String branchId) throws IOException {
		StringBuilder target = new StringBuilder(url);
		if (bid != null) {
			target.append(target.indexOf("?") < 0 ? '?' : '&').append("bid=").append(URLEncoder.encode(bid, "UTF-8"));
		}
		if (branchId != null) {
			target.append(target.indexOf("?") < 0 ? '?' : '&').append("branchId=").append(URLEncoder.encode(branchId, "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(target.toString()).openConnection();
		if (range != null) {
			connection.setRequestProperty("Range", "bytes=" + range);
		}
		int code = connection.getResponseCode();
		if (code >= 400) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " pulling " + url);
		}
		return connection.getInputStream();
	}
}
