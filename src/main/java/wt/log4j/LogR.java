package wt.log4j;

import java.io.File;
import java.net.URL;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

public final class LogR {

    private static final long WATCH_DELAY_MILLIS = 60000L;
    private static boolean initialized;

    private LogR() {
    }

    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }

    public static synchronized void initProperties() {
        if (initialized)
            return;
        initialized = true;
        Log4jRepositorySelector.install();
        final String config = System.getProperty("log4j.configuration");
        if (config != null && config.length() > 0) {
            final File file = new File(config);
            if (file.isFile()) {
                if (config.endsWith(".xml"))
                    DOMConfigurator.configureAndWatch(file.getPath(), WATCH_DELAY_MILLIS);
                else
                    PropertyConfigurator.configureAndWatch(file.getPath(), WATCH_DELAY_MILLIS);
                return;
            }
            try {
                final URL url = new URL(config);
                if (config.endsWith(".xml"))
                    DOMConfigurator.configure(url);
                else
                    PropertyConfigurator.configure(url);
                return;
            }
            catch (java.net.MalformedURLException e) {
            }
        }
        if (!LogManager.getRootLogger().getAllAppenders().hasMoreElements())
            BasicConfigurator.configure();
    }
}
