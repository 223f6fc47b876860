package wt.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import wt.log4j.LogR;

/**
 * Thread that watches the wt.properties file for changes; if it detects a change, resets WTProperties.
 */
public final class WTPropertiesWatcher {

	static final Logger logger = LogR.getLogger(WTPropertiesWatcher.class
			.getName());

	private static Thread thread;

	/**
	 * Start the thread so that the wt.properties file is watched.
	 * 
	 * @throws URISyntaxException
	 *             If the URI is not formatted strictly according to RFC2396
	 * @throws IOException
	 *             If an I/O error occurs
	 */
	public static synchronized void start() throws URISyntaxException,
			IOException {
		// Together with the synchronized method, this check starts at most one live watcher. A
		// thread that has died is replaced.
		if (thread != null && thread.isAlive()) {
			return; // already started...
		}

		// Raises the level to INFO only when no level was set, so the reset messages appear
		// without overriding explicit configuration.
		if (!logger.isInfoEnabled() && logger.getLevel() == null) {
			logger.setLevel(Level.INFO);
		}

		URL wtPropertiesUrl = WTContext.getResourceLoader().getResource(
				"wt.properties");

		if (wtPropertiesUrl == null) {
			logger.warn("wt.properties not found and thus will not be watched");
			return;
		}

		URI wtPropertiesUri = wtPropertiesUrl.toURI();
		// A jar URL cannot become a filesystem Path, so the jar's own file is watched instead. Any
		// rewrite of the jar then triggers a reset.
		if ("jar".equals(wtPropertiesUrl.getProtocol())) {
			// wt.properties was found inside a jar file; watch the jar file itself
			wtPropertiesUri = getJarURI(wtPropertiesUri);
		}

		final Path wtPropertiesPath = Paths.get(wtPropertiesUri);

		// Setup separate thread to watch the wt.properties file for changes
		final Runnable watchTask = new WTPropertiesChangeHandler(wtPropertiesPath);
		thread = new Thread(watchTask, WTPropertiesWatcher.class.getSimpleName());
		// Runs as a daemon so the watcher never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();

		// Sent straight to the appenders, bypassing the level check, so the watched path is always
		// logged.
		logger.callAppenders(new LoggingEvent(Logger.class.getName(), logger, Level.INFO,
				"wt.properties being watched at: " + wtPropertiesPath, null));
		
		// The reset runs after the watch is registered, so an edit made before registration is
		// still picked up.
		WTProperties.reset();
	}

	private static URI getJarURI(URI jarResourceUri) throws URISyntaxException {
		final String ssp = jarResourceUri.getRawSchemeSpecificPart();
		// ssp should look like file:///C:/pathToWindchill/Windchill/codebase/wt.jar!/wt.properties

		final int endOfJarUriIndex = ssp.indexOf("!/");
		// For example, "file:/opt/wt/codebase/wt.jar!/wt.properties" becomes
		// "file:/opt/wt/codebase/wt.jar". The raw part keeps percent escapes, so reparsing gives
		// the same path. Without "!/" the whole part is used.
		String jarUriStr = endOfJarUriIndex != -1? ssp.substring(0, endOfJarUriIndex) : ssp;

		// jarUriStr should now look like file:/C:/pathToWindchill/Windchill/codebase/wt.jar
		return new URI(jarUriStr);
	}


	/**
	 * {@link Runnable} that handles events in the <i>wt.properties</i> file as they occur.
	 */
	private static final class WTPropertiesChangeHandler implements Runnable {
		private final String fileName;
		private final WatchService watchService;

		WTPropertiesChangeHandler(Path wtPropertiesPath) throws IOException  {
			fileName = wtPropertiesPath.getFileName().toString();
			final Path wtPropertiesParentDir = wtPropertiesPath.getParent();
			// A WatchService watches directories, so the parent is registered and events are
			// filtered by file name.
			watchService = wtPropertiesParentDir.getFileSystem().newWatchService();
			wtPropertiesParentDir.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.OVERFLOW);
		}

		@Override
		public void run() {
			while (true) {
				try {
					WatchKey watchKey;
					try {
						watchKey = watchService.take(); // waits for an event to occur
					} catch (InterruptedException e) {
						// ignore the interruption
						logger.debug("WatchService.take() was interrupted; ignoring interruption", e);
						// Interrupts are ignored, so the thread cannot be stopped this way. It
						// ends only when the key turns invalid or a VirtualMachineError escapes.
						continue;
					}

					List<WatchEvent<?>> watchEvents = watchKey.pollEvents();
					try {
						if (logger.isTraceEnabled()) {
							for (WatchEvent<?> watchEvt : watchEvents) {
								logger.trace("WatchEvent: [kind=" + watchEvt.kind() + ", context=" + watchEvt.context() + ']');
							}
						}

						boolean wtPropertiesModified = false;
						for (WatchEvent<?> watchEvt : watchEvents) {
							WatchEvent.Kind<?> kind = watchEvt.kind();
							if (StandardWatchEventKinds.ENTRY_MODIFY.equals(kind)) {
								Path watchedFile = (Path) watchEvt.context();
								if (watchedFile != null && fileName.equals(watchedFile.toString())) {
									logger.info("wt.properties was modified; resetting now...");
									wtPropertiesModified = true;
									break;
								}
							} else if (StandardWatchEventKinds.OVERFLOW.equals(kind)) {
								// OVERFLOW means events were lost, so a change to wt.properties
								// cannot be ruled out.
								logger.info("wt.properties may have been modified; resetting now...");
								wtPropertiesModified = true;
								break;
							}
						}

						if (!wtPropertiesModified) {
							logger.trace("Events did not indicate that wt.properties was modified; wait for next event");
						} else {
							 sleep(400); // short delay before resetting

							// An IOException is retried every second with no limit. Other failures
							// go to the outer catch and skip this round.
							while (true) {
								try {
									WTProperties.reset();
									logger.info("wt.properties reset complete.");
									break; // while (true) 
								} catch (IOException e) {
									logger.error("Exception attempting to reset WTProperties; will wait a bit and try again...", e); 
									sleep(1000);
								}
							}
						}
					} finally {
						logger.trace("Done processing WatchKey; resetting...");
						// The key must be reset or it delivers no further events. A false result
						// means the directory can no longer be watched, and the thread ends.
						if (!watchKey.reset()) {
							logger.warn("WatchKey no longer valid; exiting watch loop");
							closeWatchService();
							break; // while (true) 
						}
						logger.trace("WatchKey reset");
					}
				} catch (VirtualMachineError vme) {
					throw vme;
				} catch (Throwable t) {
					// capture all other Throwables so the watch thread can continue
					logger.error("Unexpected error; continuing...", t);
				}			
			}
		}

		private void closeWatchService() {
			try {
				watchService.close();
			} catch (IOException e) {
				logger.debug("Closing the WatchService failed", e);
			}
		}

		private static void sleep(long millis) {
			try {
				Thread.sleep(millis);
			} catch (java.lang.InterruptedException e) {
				logger.debug("Sleep was interrupted", e);
			}
		}
	}
}
