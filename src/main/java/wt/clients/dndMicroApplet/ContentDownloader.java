/*
 * Downloads a URL's content into a local file on its own thread and reports progress in the applet
 * status bar. run opens the connection, rejects HTTP replies outside the 2xx range, copies the
 * body in 32 KB reads, and opens the target file through a privileged FileOperation. On any
 * failure it deletes the partial file and reports the error. In every case it finally stops
 * tracking the file.
 */
package wt.clients.dndMicroApplet;

import java.applet.Applet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.text.MessageFormat;
import java.util.ResourceBundle;

final class ContentDownloader implements Runnable {
	/**
	 * Apostrophes in the bundle patterns are swapped for this char before MessageFormat parses
	 * them, so they are not taken as quote marks, then swapped back after formatting.
	 */
	private static final char REPL_CHAR = '\uFFFF';
	private static final int BUFFER_SIZE = 32768;
	private Applet applet;
	private URL sourceURL;
	private File newFile;
	private ResourceBundle rb;

	ContentDownloader (Applet applet, URL sourceURL, File newFile) {
		this.applet = applet;
		this.sourceURL = sourceURL;
		this.newFile = newFile;
		rb = ResourceBundle.getBundle(RB.class.getName(), applet.getLocale());
	}

	public void run () {
		String fileName = newFile.getName();
		try {
			URLConnection conn = sourceURL.openConnection();
			conn.setAllowUserInteraction(true);
			conn.connect();
			if (conn instanceof HttpURLConnection) {
				int responseCode =
					DropListener.getHTTPResponseCode((HttpURLConnection)conn);
				// Integer division keeps only the status class: 204/100 = 2 passes, while 304/100
				// = 3 throws.
				if (responseCode / 100 != 2) {
					throw new Exception(
						"HTTP request failed with status " + responseCode
					);
				}
			}
			int contentLength = conn.getContentLength();
			// Slot 1 holds the total KB and slot 3 the file name; slots 0, 2, 4 and 5 are filled
			// in during the loop with KB read, percent done, and minutes and seconds left.
			Object[] statusArgs = {
				"", contentLength / 1024.0, "", fileName, "", ""
			};
			MessageFormat statusFormat = new MessageFormat(
				rb.getString(contentLength > 0 ? "2" : "3").replace('\'', REPL_CHAR)
			);
			InputStream inStream = null;
			FileOutputStream outStream = null;
			try {
				inStream = conn.getInputStream();
				outStream = getFileOutputStream(newFile);
				int totalRead = 0;
				int count;
				int k = 0;
				byte[] buf = new byte[BUFFER_SIZE];
				long startTime = System.currentTimeMillis();
				while ((count = inStream.read(buf)) != -1) {
					outStream.write(buf, 0, count);
					++k;
					totalRead += count;
					// The status is refreshed only on every eighth read, which is about every 256
					// KB when reads fill the buffer.
					if ((k % 8) == 0) {
						statusArgs[0] = totalRead / 1024.0;
						if (contentLength > 0) {
							double fractionDone =
								(double)totalRead / (double)contentLength;
							statusArgs[2] = fractionDone * 100;
							double loadTime =
								(System.currentTimeMillis() - startTime) / 1000.0;
							// Extrapolates the elapsed rate: after 4 s at 25% done, (1/0.25 - 1) *
							// 4 = 12 s, shown as 0 minutes 12 seconds.
							int remainingSeconds =
								(int)Math.ceil((1.0/fractionDone - 1.0) * loadTime);
							int minutes = remainingSeconds / 60;
							int seconds = remainingSeconds % 60;
							statusArgs[4] = minutes;
							statusArgs[5] = seconds;
						}
						applet.showStatus(
							statusFormat.format(statusArgs).replace(
								REPL_CHAR, '\''
							)
						);
					}
				}
			}
			finally {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			}
			try {
				String loadedStr = new MessageFormat(
					rb.getString("4").replace('\'', REPL_CHAR)
				).format(new Object[]{fileName}).replace(REPL_CHAR, '\'');
				System.out.println(loadedStr);
				applet.showStatus(loadedStr);
			}
			catch (Exception e) {
				// failures while reporting completion are ignored
			}
		}
		catch (Exception e) {
			// Removes the partly written file so that no truncated download is left on disk.
			delete(newFile);
			String loadedStr = new MessageFormat(
				rb.getString("5").replace('\'', REPL_CHAR)
			).format(new Object[]{fileName}).replace(REPL_CHAR, '\'');
			System.err.println(loadedStr);
			e.printStackTrace(System.err);
			applet.showStatus(loadedStr);
		}
		finally {
			// remove file from tracking list, we are done with it
			FileOperation.stopTracking(newFile);
		}
	}

	private FileOutputStream getFileOutputStream (File f) throws Exception {
		// operation 1: open an output stream
		FileOperation fo =
			new FileOperation(f, 1);
		FileOutputStream ret =
			(FileOutputStream)AccessController.doPrivileged(
				fo
			);
		// FileOperation records a failure instead of throwing from doPrivileged, so it is rethrown
		// here to reach run's cleanup path.
		Exception e = fo.getException();
		if (e != null) {
			throw e;
		}
		return ret;
	}

	private void delete (File f) {
		// operation 2: delete the file
		FileOperation fo = new FileOperation(f, 2);
		AccessController.doPrivileged(
			fo
		);
	}

}
