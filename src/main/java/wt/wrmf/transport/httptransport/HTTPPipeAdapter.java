package wt.wrmf.transport.httptransport;

import java.io.IOException;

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
}
