package wt.clients.dndMicroApplet;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.StringTokenizer;

final class DropListener {

	static int getHTTPResponseCode (HttpURLConnection conn) throws IOException {
		try {
			return conn.getResponseCode();
		}
		catch (IOException e) {
			String statusLine = conn.getHeaderField(0);
			if (statusLine == null) {
				throw e;
			}
			StringTokenizer tokens = new StringTokenizer(statusLine);
			tokens.nextToken();
			return Integer.parseInt(tokens.nextToken());
		}
	}
}
