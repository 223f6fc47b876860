package wt.jmx.core.mbeans;

import java.io.IOException;
import java.util.Map;

import javax.management.AttributeList;
import javax.management.JMException;
import javax.management.MBeanOperationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;

import org.xml.sax.SAXException;

import wt.jmx.annotations.MBeanOperationImpact;
import wt.jmx.core.TempFileResult;

public interface DumperMBean {

    String getHeapDumpPath();

    String getPath();

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String dumpMBeans(ObjectName mbeanNamePattern);

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    Map<ObjectName, AttributeList>[] getAttributes(ObjectName[] mbeanNamePatterns, QueryExp[] queries, String[][] attributeNames)
        throws JMException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    TempFileResult getFileAsStreamingResult(String fileName, boolean asZip) throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    Object invokeInfoOperation(ObjectName mbeanName, String operation, Object[] params, String[] signature)
        throws JMException, IOException;

    void emailMBeans(ObjectName mbeanNamePattern, String addressesOrEmailList, String subject, boolean sendAsHtml,
                     String xsltStylesheet, boolean attachFile)
        throws IOException, MalformedObjectNameException, SAXException;
}
