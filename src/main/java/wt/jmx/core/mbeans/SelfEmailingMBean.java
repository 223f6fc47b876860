package wt.jmx.core.mbeans;

import java.io.IOException;

import javax.management.MalformedObjectNameException;

import org.xml.sax.SAXException;

public interface SelfEmailingMBean {

    void emailThisMBean(String addressesOrEmailList, String subject)
        throws IOException, MalformedObjectNameException, SAXException;
}
