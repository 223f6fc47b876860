/*
 * Starts an embedded WindchillDS LDAP server inside the running JVM and stops it again. A static
 * initializer resolves the server root and its LDIF config file once, from wt.properties, then the
 * installer properties, then a default path, and refuses to load the class if either is missing.
 * Each constructor call loads the server jars into a parentless class loader and, by reflection,
 * builds an environment config and starts the server. shutdown then stops the server through the
 * same loader and closes it, so it must follow a successful constructor.
 */
package wt.method.wds;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import wt.log4j.LogR;
import wt.util.WTProperties;

public final class EmbeddedWindchillDS {

	private static final Logger logger;
	private static final File serverRootDir;
	private static final File configFile;

	static {
		logger = LogR.getLogger(EmbeddedWindchillDS.class.getName());
		try {
			WTProperties properties = WTProperties.getLocalProperties();
			// The product load point is the parent of wt.home; a missing wt.home makes new
			// File(null) throw NullPointerException, which the catch below turns into an
			// initializer error.
			File productLoadPoint = new File(properties.getProperty("wt.home")).getParentFile();

			// --- read WindchillDS.dir from wt.properties
			String serverRootDirApndx = properties.getProperty("wt.windchillds.dir");
			// Without wt.windchillds.dir, the installer properties file under the load point is
			// read, and only if that also yields nothing is the sibling WindchillDS directory
			// used.
			if (serverRootDirApndx == null) {
				// --- read WindchillDS.dir from PSI properties
				File psiProps = new File(productLoadPoint,
						"PSI" + File.separator + "installer" + File.separator +
								"PTCSolnInstaller-installer.properties");
				if (psiProps.isFile() && psiProps.canRead()) {
					Properties props = new Properties();
					try (FileInputStream in = new FileInputStream(psiProps)) {
						props.load(in);
					} catch (IOException e) {
						logger.warn("Error while reading PSI properties");
					}
					// If loading failed, props is still empty, so this returns null and the
					// default below applies.
					serverRootDirApndx = props.getProperty("WC_PROMPTED.ilp.productLoadPoints.windchillds");
				}

				// --- use default value
				if (serverRootDirApndx == null) {
					serverRootDirApndx = new File(productLoadPoint, "WindchillDS").getPath();
				}
			}

			// --- Check installation
			serverRootDir = new File(serverRootDirApndx, "server");
			if (!serverRootDir.isDirectory()) {
				throw new IllegalArgumentException(
						"WindchillDS directory must be specified and exist");
			}

			// --- Check configFile
			String defaultConfigFile = new File(serverRootDir,
					"config" + File.separator +
							properties.getProperty("wt.windchillds.configFile.name", "config.ldif"))
					.getPath();
			configFile = new File(
					properties.getProperty("wt.windchillds.configFile", defaultConfigFile));
			if (!configFile.isFile()) {
				throw new IllegalArgumentException(
						"WindchillDS config file must be specified and exist");
			}

		} catch (Exception e) {
			logger.error("Failed to initialize EmbeddedWindchillDS", e);
			// Rethrowing as ExceptionInInitializerError leaves the class unusable for the rest of
			// the JVM, so later uses fail instead of running with unset paths.
			throw new ExceptionInInitializerError(e);
		}
	}

	private final ClassLoader classLoader;
	private final Class<?> utilClass;

	public EmbeddedWindchillDS() throws Exception {
		String fqcn = Logger.class.getName();
		// callAppenders hands the event directly to the appenders, skipping the logger's own level
		// check, so the start messages are emitted even when INFO is disabled for this logger.
		logger.callAppenders(new LoggingEvent(fqcn, logger,
				Level.INFO, "Starting LDAP...", null));

		File libDir = new File(serverRootDir, "lib");

		// --- Create isolated classloader without any parents
		classLoader = new URLClassLoader(new URL[]{
				new File(libDir, "WindchillDS.jar").toURI().toURL(),
				new File(libDir, "je.jar").toURI().toURL(),
				new File(libDir, "quicksetup.jar").toURI().toURL()
		}, null);

		Class<?> configClass;
		Object config;
		boolean started = false;

		// Every server class is reached by reflection, because those classes are visible only
		// through the parentless loader and cannot be named at compile time.
		try {
			// --- Create DirectoryEnvironmentConfig
			configClass = classLoader
					.loadClass("org.opends.server.types.DirectoryEnvironmentConfig");
			config = configClass.newInstance();
			configClass.getMethod("setServerRoot", File.class).invoke(config, serverRootDir);
			configClass.getMethod("setConfigFile", File.class).invoke(config, configFile);
			configClass.getMethod("setMaintainConfigArchive", boolean.class).invoke(config, false);
			configClass.getMethod("disableSynchronization").invoke(config);
			configClass.getMethod("disableAdminDataSynchronization").invoke(config);

			// --- Start LDAP using EmbeddedUtils
			utilClass = classLoader.loadClass("org.opends.server.util.EmbeddedUtils");
			utilClass.getMethod("startServer", configClass).invoke(null, config);
			started = true;

		} catch (InvocationTargetException e) {
			// A reflective call wraps the server's own failure; unwrapping it rethrows the
			// original Error or Exception, so callers see the real cause.
			Throwable cause = e.getCause();
			if (cause instanceof Error) {
				throw (Error) cause;
			} else if (cause instanceof Exception) {
				throw (Exception) cause;
			} else {
				throw new RuntimeException(cause);
			}
		} finally {
			// Any failure before started is set, reflective or not, closes the loader so its jar
			// files are released; on success the loader stays open for shutdown.
			if (!started) {
				closeClassLoader();
			}
		}
		logger.callAppenders(new LoggingEvent(fqcn, logger,
				Level.INFO, "LDAP started.", null));
	}

	/**
	 * Uses the loader and utilClass from a successful constructor; closing the loader comes last
	 * because the stop call still loads Message through it.
	 */
	public void shutdown() throws Exception {
		// --- Stop the server
		Class<?> messageClass = classLoader.loadClass("org.opends.messages.Message");
		Object message = messageClass.getMethod("raw", CharSequence.class, Object[].class)
				.invoke(null, "Shutting down embedded LDAP", null);
		utilClass.getMethod("stopServer", String.class, messageClass)
				.invoke(null, getClass().getName(), message);
		closeClassLoader();
	}

	private void closeClassLoader() {
		try {
			((URLClassLoader) classLoader).close();
		} catch (IOException e) {
			logger.warn("Error while closing class loader", e);
		}
	}
}
