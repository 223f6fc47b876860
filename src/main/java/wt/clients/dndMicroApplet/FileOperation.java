package wt.clients.dndMicroApplet;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class FileOperation implements PrivilegedAction {

	private static final int CREATE_TEMP_FILE = 0;
	private static final int OPEN_OUTPUT_STREAM = 1;
	private static final int DELETE = 2;

	private static final Set tracked = new HashSet();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run () {
				synchronized (tracked) {
					for (Iterator i = tracked.iterator(); i.hasNext();) {
						((File)i.next()).delete();
					}
				}
			}
		});
	}

	private final int operation;
	private File file;
	private String prefix;
	private String suffix;
	private Exception exception;

	FileOperation (File file, int operation) {
		this.file = file;
		this.operation = operation;
	}

	FileOperation (String prefix, String suffix) {
		this.prefix = prefix;
		this.suffix = suffix;
		this.operation = CREATE_TEMP_FILE;
	}

	static void stopTracking (File file) {
		synchronized (tracked) {
			tracked.remove(file);
		}
	}

	private static void track (File file) {
		synchronized (tracked) {
			tracked.add(file);
		}
	}

	Exception getException () {
		return exception;
	}

	public Object run () {
		try {
			switch (operation) {
			case CREATE_TEMP_FILE:
				file = File.createTempFile(prefix, suffix);
				track(file);
				return file;
			case OPEN_OUTPUT_STREAM:
				track(file);
				return new FileOutputStream(file);
			case DELETE:
				stopTracking(file);
				return Boolean.valueOf(file.delete());
			}
		}
		catch (Exception e) {
			exception = e;
		}
		return null;
	}
}
