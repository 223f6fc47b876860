package wt.security;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class NetAccess
{
	private static final NetAccess INSTANCE = new NetAccess();

	public static NetAccess getNetAccess() {
		return INSTANCE;
	}

	public void connect(URLConnection connection) throws IOException {
		connection.connect();
	}

	public InputStream getInputStream(URLConnection connection) throws IOException {
		return connection.getInputStream();
	}

	public int getResponseCode(HttpURLConnection connection) throws IOException {
		return connection.getResponseCode();
	}

	public InetAddress getLocalHost() throws UnknownHostException {
		return InetAddress.getLocalHost();
	}
}
