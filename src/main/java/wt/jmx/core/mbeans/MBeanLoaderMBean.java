package wt.jmx.core.mbeans;

import java.io.IOException;

import org.xml.sax.SAXException;

public interface MBeanLoaderMBean {

    String getMBeanConfigFileURL();

    int getCheckIntervalSeconds();

    void setCheckIntervalSeconds(int seconds);

    void load() throws IOException, SAXException;

    void unload();
}
