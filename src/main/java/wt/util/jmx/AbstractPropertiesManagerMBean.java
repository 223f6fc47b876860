package wt.util.jmx;

import java.io.IOException;
import java.util.Map;

import javax.management.MBeanOperationInfo;

import wt.jmx.annotations.MBeanOperationImpact;

public interface AbstractPropertiesManagerMBean {

    String getLogger();

    String getLogLevel();

    void setLogLevel(String level);

    String getCmpClusterPropsStyleSheet();

    void setCmpClusterPropsStyleSheet(String stylesheetPath);

    String getCmpDefaultPropValuesStylesheet();

    void setCmpDefaultPropValuesStylesheet(String stylesheetPath);

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void emailFile(String recipients, String fileName) throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String[] getProperty(String propName) throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void emailClusterPropertyComparison(String recipients) throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    Map<String, Map<String, String>> collectProperties() throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String[] reviewPendingChanges();

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void applyPendingChanges() throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void clearPendingChanges();

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void emailDefaultPropertyValueComparison(String recipients, boolean ignoreBlankDefaults) throws Exception;
}
