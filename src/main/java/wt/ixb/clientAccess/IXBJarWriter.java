package wt.ixb.clientAccess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.Deflater;

public class IXBJarWriter {

	private static final int BUFFER_SIZE = 8192;

	private final JarOutputStream jarOut;
	private final Set<String> entryNames = new HashSet<String>();
	private final ExecutorService background;
	private final AtomicLong sizeInQueue = new AtomicLong();
	private volatile IOException backgroundFailure;
	private boolean tidyJar;
	private int zipCompressionLevel = Deflater.DEFAULT_COMPRESSION;

	public IXBJarWriter(File file) throws IOException {
		this(new FileOutputStream(file), false);
	}

	public IXBJarWriter(OutputStream outputStream, boolean writeInBackground) throws IOException {
		jarOut = new JarOutputStream(outputStream);
		background = writeInBackground ? Executors.newSingleThreadExecutor() : null;
	}

	public void setTidyJar(boolean tidyJar) {
		this.tidyJar = tidyJar;
	}

	public int getZipCompressionLevel() {
		return zipCompressionLevel;
	}

	public void setZipCompressionLevel(int level) {
		zipCompressionLevel = level;
		jarOut.setLevel(level);
	}

	public long getJarEntriesSizeInQueue() {
		return sizeInQueue.get();
	}

	public void addEntry(File file) throws IOException {
		addEntry(file, file.getName());
	}

	public void addEntry(File file, String entryName) throws IOException {
		addEntry(new FileInputStream(file), entryName, file.length());
	}

	public void addEntry(byte[] bytes, String entryName) throws IOException {
		addEntry(new ByteArrayInputStream(bytes), entryName, bytes.length);
	}

	public void addEntry(InputStream in, String entryName) throws IOException {
		addEntry(in, entryName, 0L);
	}

	public void addEntry(final InputStream in, final String entryName, final long size) throws IOException {
		if (background == null) {
			try {
				writeEntry(in, entryName);
			} finally {
				in.close();
			}
			return;
		}
		sizeInQueue.addAndGet(size);
		background.execute(() -> {
			try {
				try {
					writeEntry(in, entryName);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				if (backgroundFailure == null)
					backgroundFailure = e;
			} finally {
				sizeInQueue.addAndGet(-size);
			}
		});
	}

	private synchronized void writeEntry(InputStream in, String entryName) throws IOException {
		String name = entryName.replace('\\', '/');
		if (!entryNames.add(name) && tidyJar)
			return;
		jarOut.putNextEntry(new JarEntry(name));
		copyStreams(in, jarOut);
		jarOut.closeEntry();
	}

	public synchronized int getFileCountInJar() {
		return entryNames.size();
	}

	public void finalizeJar() throws IOException {
		try {
			if (background != null) {
				background.shutdown();
				try {
					background.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				if (backgroundFailure != null)
					throw backgroundFailure;
			}
		} finally {
			synchronized (this) {
				jarOut.close();
			}
		}
	}

	public static void copyStreams(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}
}
