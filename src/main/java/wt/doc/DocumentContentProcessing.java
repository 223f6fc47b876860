package wt.doc;

import java.io.IOException;
import java.util.StringTokenizer;

import wt.clients.util.ReferenceHolder;
import wt.util.WTException;
import wt.util.WTProperties;

public class DocumentContentProcessing {

	private static final String PROPERTY_PREFIX = "wt.doc.contentProcessing.";

	public interface ContentProcess {

		String run(String hook, DocumentFormData data, ReferenceHolder document) throws WTException;
	}

	public static String runContentProcess(String hook, DocumentFormData data, ReferenceHolder document) throws WTException {
		String processes;
		try {
			processes = WTProperties.getLocalProperties().getProperty(PROPERTY_PREFIX + hook, "");
		} catch (IOException e) {
			throw new WTException(e);
		}
		StringBuilder messages = new StringBuilder();
		for (StringTokenizer names = new StringTokenizer(processes, ", "); names.hasMoreTokens();) {
			String message;
			try {
				ContentProcess process = (ContentProcess) Class.forName(names.nextToken()).getDeclaredConstructor().newInstance();
				message = process.run(hook, data, document);
			} catch (ReflectiveOperationException e) {
				throw new WTException(e);
			}
			if (message != null && message.length() > 0) {
				if (messages.length() > 0) {
					messages.append(' ');
				}
				messages.append(message);
			}
		}
		return messages.toString();
	}
}
