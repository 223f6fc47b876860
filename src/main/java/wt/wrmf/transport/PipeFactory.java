package wt.wrmf.transport;

import wt.util.WTException;

public final class PipeFactory {

	private static final String PIPE_PACKAGE = "wt.wrmf.transport.httptransport.";

	private PipeFactory() {
	}

	public static Pipe createPipe(String pipeName) throws WTException {
		String className = pipeName.indexOf('.') < 0 ? PIPE_PACKAGE + pipeName : pipeName;
		try {
			return (Pipe) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new WTException(e);
		}
	}
}
