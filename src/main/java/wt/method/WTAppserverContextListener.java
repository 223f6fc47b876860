package wt.method;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.log4j.jmx.LoggerRepositoryMonitor;
import wt.util.ThrowableUtils;

/**
 * A channel for launching Windchill by deploying a web application to a servlet container.
 * This initializes wt.method.MethodServerMain upon startup.
 */
public final class WTAppserverContextListener implements ServletContextListener {

    /** The log4j config file. */
    public static final String LOG4J_CONFIGURATION = "WEB-INF/log4jServiceCenterApp.properties";

    static {
        // Always define:
        System.setProperty("wt.appserver.mode", "true");
    }

    static {
        // set the service name used by LogR initialization:
        System.setProperty("wt.manager.serviceName", "InService");

        LogR.initProperties();
    }

    // The method server can only be started once, so contextInitialized only starts it the first time it is invoked.
    private static boolean initialized = false;

    private Logger logger;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // The flag is static, so a second listener instance or a redeploy in the same class loader
        // is also ignored.
        if (initialized) {
            System.out.println("WARNING: Attempt to re-initialize WTAppserverContextListener!!!  Ignoring...");
            return;
        }

        ServletContext ctx = sce.getServletContext();
        logger = configureLog4j(ctx);

        // When startup is disabled the flag stays false, so a later contextInitialized call will
        // try again.
        if (Boolean.getBoolean("wt.disableWCStartup")) {
            logger.warn("Windchill startup has been disabled");
            return;
        }

        logErrorUponLackOfJavac();

        // set flag to indicate that we have been initialized:
        initialized = true;

        // This must be after LoggerRepositoryMonitor.loadLog4jConfig above
        try {
            try {
                logger.info("Starting Windchill within appserver...");
                // The flag is set before this call, so a failed start is never retried in this
                // class loader.
                MethodServerMain.main(new String[0]);
                logger.info("Windchill startup complete.");
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } catch (Throwable e) {
            logger.error("Failed to start Windchill", e);
            // Rethrowing lets the container see the failure and fail the deployment instead of
            // running without a method server.
            throw e;
        }
    }

    private static Logger configureLog4j(ServletContext ctx) {
        set3CProperties(ctx);

        // getProperties reads System.getProperties() when constructing its result, so the 3C
        // values copied in by set3CProperties are only visible here because that call runs first.
        final Properties props = getProperties(ctx);
        String wt_home = props.getProperty("wt.home");
        if (wt_home == null) {
            throw new RuntimeException("wt.home is not set in wt.properties");
        }
        // wt.home and wt.logs.dir must be system properties before the log4j config is loaded,
        // because the config is read after them and may refer to them.
        System.setProperty("wt.home", wt_home);

        // if wt.logs.dir is not defined, set it to wt.home/logs:
        String wt_logs_dir = props.getProperty("wt.logs.dir");
        if (wt_logs_dir == null) {
            // default location:
            System.out.println("WARNING: wt.logs.dir not set in wt.properties");
            final File newlyCreatedLogsDir = new File(wt_home, "logs");
            // Only the single logs directory is created here, not missing parents; a failed mkdir
            // is ignored and the path is still used.
            newlyCreatedLogsDir.mkdir();
            wt_logs_dir = newlyCreatedLogsDir.toString();
        } else {
            // ensure that directory exists:
            new File(wt_logs_dir).mkdirs();
        }
        System.setProperty("wt.logs.dir", wt_logs_dir);
        // ensure that logger is initialized after 3c properties are available
        // load log4j config file:
        String log4jConfigFilePath = ctx.getRealPath(LOG4J_CONFIGURATION);
        if (log4jConfigFilePath != null) {
            LoggerRepositoryMonitor.loadLog4jConfig(log4jConfigFilePath);
        } else {
            System.out.println("WARNING: Failed to find " + LOG4J_CONFIGURATION);
        }

        return LogR.getLogger("wt.appserver.startup");
    }

    private static void set3CProperties(ServletContext ctx) {
        final Properties props = new Properties();
        final File WT_HOME_WEB_INF_lib = getDocumentBase(ctx);
        // The properties file is looked for three directory levels above the document base; a
        // document base fewer than three levels deep makes getParentFile() return null and this
        // line throws.
        final File c3properties = new File(WT_HOME_WEB_INF_lib.getParentFile().getParentFile().getParentFile(), "3C.properties");

        try (FileInputStream fis = new FileInputStream(c3properties);
             BufferedInputStream bis = new BufferedInputStream(fis, 4096);) {
            // A missing or unreadable file is only reported; startup continues with no 3C
            // properties.
            props.load(bis);
        } catch (IOException ex) {
            System.err.println("Could not read 3C.properties file: " + c3properties + " - " + ex);
            ex.printStackTrace(System.err);
        }

        // Ensure that the 3C.properties home paths are set appropriately for this file system.
        if (File.separatorChar != '/') {
            // The forward slash is not the separatorChar here, so convert the enigma.*.home paths:
            for (Map.Entry<Object, Object> mEntry : props.entrySet()) {
                // Properties loaded from a file hold only String keys and values, so these casts
                // hold.
                final String key = (String) mEntry.getKey();
                if (key.startsWith("enigma.") && key.endsWith(".home")) {
                    final String newVal = ((String) mEntry.getValue()).replace('/', File.separatorChar);

                    // Entry values are changed in place; the key set is not changed, so iterating
                    // while setting values is allowed.
                    mEntry.setValue(newVal);
                }
            }
        }

        // copy the properties into the system properties:
        System.getProperties().putAll(props);
    }

    /**
     * Get the document base directory of the servlet context.
     *
     * @param ctx The servlet context.
     * @return The document base directory.
     */
    private static File getDocumentBase(ServletContext ctx) {
        String docBase = ctx.getRealPath("/");
        if (docBase == null) {
            throw new RuntimeException("Failed to find document base directory");
        }

        File documentBaseDir = new File(docBase);
        if (!documentBaseDir.isDirectory()) {
            throw new RuntimeException("Document base is not a directory: " + documentBaseDir);
        }
        return documentBaseDir;
    }

    private static Properties getProperties(ServletContext ctx) {
        // A wt.home system property wins over the one derived from the document base; the derived
        // one is the document base's parent.
        final String wt_home = System.getProperty("wt.home");

        final File wt_home_dir;
        if (wt_home != null) {
            wt_home_dir = new File(wt_home);
        } else {
            File docBaseDir = getDocumentBase(ctx);
            wt_home_dir = docBaseDir.getParentFile();
            if (wt_home_dir == null) {
                throw new RuntimeException("wt.home cannot be found from document base: " + docBaseDir);
            }
        }

        File bin_dir = new File(wt_home_dir, "bin");
        File wmx_jar_file = new File(bin_dir, "wmx.jar");
        if (!wmx_jar_file.isFile()) {
            throw new RuntimeException(wmx_jar_file + " does not exist!");
        }

        // wmx.jar is loaded through its own class loader so that there is no hard dependency on it.
        final Properties retval;
        try {
            URL wmx_jar_url = wmx_jar_file.toURI().toURL();
            try (URLClassLoader cloader = new URLClassLoader(new URL[] {wmx_jar_url})) {
                Class<?> propertiesClass = cloader.loadClass("com.ptc.windchill.mx.util.Properties");
                Constructor<?> propertiesConstructor = propertiesClass.getConstructor(new Class<?>[] {Properties.class});
                // The result is built on top of the current system properties, so keys not
                // overridden by wt.properties fall back to them.
                retval = (Properties) propertiesConstructor.newInstance(new Object[] {System.getProperties()});

                // Read wt.properties from the web application:
                try (InputStream wtPropertiesAsStream = ctx.getResourceAsStream("/wt.properties");
                     BufferedInputStream bis = new BufferedInputStream(wtPropertiesAsStream);) {
                    // Values in wt.properties override those from the system properties passed to
                    // the constructor.
                    retval.load(bis);
                }
            }
        } catch (Exception ex) {
            // Although the above close calls could throw an exception, we may still consider this to be a failure
            throw new RuntimeException("Failed to read wt.properties", ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(ex));
        }
        return retval;
    }

    private static File getParentFileOrSelf(File file) {
        File parentFile = file.getParentFile();
        return (parentFile != null) ? parentFile : file;
    }

    /** Logs an error if javac is not available on the classpath. */
    private void logErrorUponLackOfJavac() {
        try {
            // Only loading is tested; nothing from the class is used.
            Class.forName("com.sun.tools.javac.Main");
        } catch (VirtualMachineError er) {
            // Errors such as OutOfMemoryError are rethrown rather than logged as a missing javac.
            throw er;
        } catch (Throwable ex) {
            logger.error("javac not found; must include tools.jar in classpath", ex);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Static state is left as is, so a redeployed context in the same class loader will not
        // restart the method server.
        logger = null;
    }
}
