package wt.jmx.core.mbeans;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

import com.sun.management.HotSpotDiagnosticMXBean;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.BaseObjectNamed;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.TempFileResult;

public final class Dumper extends SelfAwareMBean implements DumperMBean {

    public static final String[][] OBJECT_NAME_POSTFIX = {{"wt.subsystem", "Dumper"}};

    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());
    private static final String HEAP_DUMP_PATH_OPTION = "HeapDumpPath";
    private static final String SUPPORT_EMAIL_PROPERTY = "wt.jmx.email.support";

    public Dumper() throws NotCompliantMBeanException {
        super(DumperMBean.class);
    }

    public String[][] getObjectNameSuffix() { return OBJECT_NAME_POSTFIX; }

    public static Dumper getInstance(BaseObjectNamed caller, boolean createIfNeeded) {
        final ObjectName name = MBeanRegistry.createObjectName(OBJECT_NAME_POSTFIX);
        final SelfAwareMBean registered = getSelfAwareMBean(name);
        if (registered instanceof Dumper || !createIfNeeded)
            return (Dumper) registered;
        synchronized (Dumper.class) {
            final SelfAwareMBean again = getSelfAwareMBean(name);
            if (again instanceof Dumper)
                return (Dumper) again;
            try {
                final Dumper dumper = new Dumper();
                dumper.register();
                return dumper;
            }
            catch (NotCompliantMBeanException e) {
                throw new IllegalStateException(RESOURCE.getString(mbeansResource.NO_DUMPER_AVAILABLE), e);
            }
        }
    }

    private static HotSpotDiagnosticMXBean getDiagnosticMBean() {
        return ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
    }

    public static String setupDefaultHeapDumpPath() {
        final HotSpotDiagnosticMXBean diagnostic = getDiagnosticMBean();
        if (diagnostic == null)
            return null;
        final String current = MBeanUtilities.cleanupString(diagnostic.getVMOption(HEAP_DUMP_PATH_OPTION).getValue(), null);
        if (current != null)
            return current;
        String logsDir = MBeanUtilities.cleanupString(MBeanUtilities.getProperties().getProperty("wt.logs.dir"), null);
        if (logsDir == null)
            logsDir = System.getProperty("java.io.tmpdir");
        final File dir = new File(logsDir);
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;
        diagnostic.setVMOption(HEAP_DUMP_PATH_OPTION, dir.getAbsolutePath());
        return dir.getAbsolutePath();
    }

    public String getHeapDumpPath() {
        final HotSpotDiagnosticMXBean diagnostic = getDiagnosticMBean();
        return (diagnostic == null ? null : diagnostic.getVMOption(HEAP_DUMP_PATH_OPTION).getValue());
    }

    public String dumpMBeans(ObjectName mbeanNamePattern) {
        final MBeanServer server = getMBeanServer();
        final Set<ObjectName> names = new TreeSet<ObjectName>(server.queryNames(mbeanNamePattern, null));
        if (names.isEmpty())
            throw new IllegalArgumentException(MBeanUtilities.formatMessage(RESOURCE.getString(mbeansResource.MBEANS_NOT_FOUND_MSG),
                                                                             new Object[] {mbeanNamePattern}));
        final StringBuilder xml = new StringBuilder(4096);
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MBeans>\n");
        for (ObjectName name : names) {
            xml.append(" <MBean ObjectName=\"").append(MBeanUtilities.xmlEscape(name.toString())).append("\">\n");
            try {
                final MBeanAttributeInfo[] attrInfos = server.getMBeanInfo(name).getAttributes();
                final String[] attrNames = new String[attrInfos.length];
                for (int i = 0; i < attrInfos.length; ++i)
                    attrNames[i] = attrInfos[i].getName();
                final AttributeList attrs = server.getAttributes(name, attrNames);
                for (Attribute attr : attrs.asList()) {
                    xml.append("  <Attribute Name=\"").append(MBeanUtilities.xmlEscape(attr.getName())).append("\">")
                       .append(MBeanUtilities.xmlEscape(AttributeListWrapper.defaultRenderObjectAsString(attr.getValue())))
                       .append("</Attribute>\n");
                }
            }
            catch (JMException e) {
                xml.append("  <Error>").append(MBeanUtilities.xmlEscape(e.toString())).append("</Error>\n");
            }
            xml.append(" </MBean>\n");
        }
        return xml.append("</MBeans>\n").toString();
    }

    @SuppressWarnings("unchecked")
    public Map<ObjectName, AttributeList>[] getAttributes(ObjectName[] mbeanNamePatterns, QueryExp[] queries, String[][] attributeNames)
        throws JMException {
        final MBeanServer server = getMBeanServer();
        final Map<ObjectName, AttributeList>[] result = new Map[mbeanNamePatterns.length];
        for (int i = 0; i < mbeanNamePatterns.length; ++i) {
            result[i] = new LinkedHashMap<ObjectName, AttributeList>();
            for (ObjectName name : new TreeSet<ObjectName>(server.queryNames(mbeanNamePatterns[i], queries == null ? null : queries[i])))
                result[i].put(name, server.getAttributes(name, attributeNames[i]));
        }
        return result;
    }

    public void emailMBeans(ObjectName mbeanNamePattern, String addressesOrEmailList, String subject, boolean sendAsHtml,
                            String xsltStylesheet, boolean attachFile)
        throws IOException, MalformedObjectNameException, SAXException {
        emailMBeans(new ObjectName[] {mbeanNamePattern}, addressesOrEmailList, subject, sendAsHtml, xsltStylesheet, attachFile);
    }

    public String[] dumpMBeans(ObjectName[] mbeanNamePatterns) {
        final String[] dumps = new String[mbeanNamePatterns.length];
        for (int i = 0; i < dumps.length; ++i)
            dumps[i] = dumpMBeans(mbeanNamePatterns[i]);
        return dumps;
    }

    private String dumpAsText(ObjectName[] mbeanNamePatterns, boolean asHtml, String xsltStylesheet) throws SAXException {
        final StringBuilder text = new StringBuilder();
        for (String xml : dumpMBeans(mbeanNamePatterns))
            text.append(asHtml && xsltStylesheet != null ? transform(xml, xsltStylesheet) : xml);
        return text.toString();
    }

    private static String transform(String xml, String xsltStylesheet) throws SAXException {
        try {
            final Transformer transformer =
                TransformerFactory.newInstance().newTransformer(new StreamSource(new File(xsltStylesheet)));
            final StringWriter html = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(html));
            return html.toString();
        }
        catch (TransformerException e) {
            throw new SAXException(e);
        }
    }

    public void emailMBeans(ObjectName[] mbeanNamePatterns, String addressesOrEmailList, String subject, boolean sendAsHtml,
                            String xsltStylesheet, boolean attachFile)
        throws IOException, SAXException {
        final boolean html = (sendAsHtml && xsltStylesheet != null);
        final Emailer.SimpleTextProvider content =
            new Emailer.SimpleTextProvider(dumpAsText(mbeanNamePatterns, sendAsHtml, xsltStylesheet),
                                           html ? "text/html; charset=UTF-8" : "text/xml; charset=UTF-8");
        final Emailer emailer = Emailer.getInstance(this, true);
        if (attachFile)
            emailer.sendEmailToAddressesOrList(addressesOrEmailList, subject, content, "mbeans" + (html ? ".html" : ".xml"));
        else
            emailer.sendEmailToAddressesOrList(addressesOrEmailList, subject, content);
    }

    public byte[] dumpMBeansToGzippedBytes(ObjectName[] mbeanNamePatterns, String baseName, boolean asXml)
        throws IOException, SAXException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(dumpAsText(mbeanNamePatterns, false, null).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    public void sendMBeansToSupport(long maxFileSizeBytes, String callNumber, String baseName, ObjectName[] mbeanNames)
        throws IOException, SAXException {
        final String call = MBeanUtilities.cleanupString(callNumber, null);
        if (call == null || !call.matches("[\\w-]+"))
            throw new IllegalArgumentException(MBeanUtilities.formatMessage(RESOURCE.getString(mbeansResource.INVALID_CALL_NUMBER), callNumber));
        final String text = dumpAsText(mbeanNames, false, null);
        if (maxFileSizeBytes > 0 && text.getBytes(StandardCharsets.UTF_8).length > maxFileSizeBytes)
            throw new IOException(RESOURCE.getString(mbeansResource.FAILED_TO_SEND_LOCAL_MBEANS));
        Emailer.getInstance(this, true).sendEmailToAddressesOrList(
            MBeanUtilities.getProperties().getProperty(SUPPORT_EMAIL_PROPERTY), call + ' ' + baseName,
            new Emailer.SimpleTextProvider(text, "text/xml; charset=UTF-8"), baseName + '-' + call + ".xml");
    }

    public String getPath() {
        String logsDir = MBeanUtilities.cleanupString(MBeanUtilities.getProperties().getProperty("wt.logs.dir"), null);
        return (logsDir != null ? logsDir : System.getProperty("java.io.tmpdir"));
    }

    public String dumpMBeansToFile(ObjectName[] mbeanNamePatterns, String baseFileName, String xsltStylesheet, boolean gzip)
        throws IOException, SAXException {
        final boolean html = (xsltStylesheet != null);
        final String text = dumpAsText(mbeanNamePatterns, html, xsltStylesheet);
        final File file = new File(getPath(), baseFileName + '-' + System.currentTimeMillis() + (html ? ".html" : ".xml") +
                                              (gzip ? ".gz" : ""));
        if (!file.getCanonicalPath().startsWith(new File(getPath()).getCanonicalPath() + File.separator))
            throw new IOException(baseFileName);
        try (OutputStream out = (gzip ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file.getPath();
    }

    public TempFileResult getFileAsStreamingResult(String fileName, boolean asZip) throws IOException {
        final File dir = new File(getPath()).getCanonicalFile();
        final File file = new File(dir, fileName).getCanonicalFile();
        if (!file.getPath().startsWith(dir.getPath() + File.separator) || !file.isFile())
            throw new IOException(fileName);
        if (!asZip)
            return new TempFileResult(file);
        final File zipFile = File.createTempFile(file.getName() + '-', ".zip");
        zipFile.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            out.putNextEntry(new ZipEntry(file.getName()));
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
        return new TempFileResult(zipFile);
    }

    public Object invokeInfoOperation(ObjectName mbeanName, String operation, Object[] params, String[] signature)
        throws JMException, IOException {
        final MBeanServer server = getMBeanServer();
        for (MBeanOperationInfo op : server.getMBeanInfo(mbeanName).getOperations()) {
            if (!op.getName().equals(operation) || op.getSignature().length != (signature == null ? 0 : signature.length))
                continue;
            boolean matches = true;
            for (int i = 0; i < op.getSignature().length && matches; ++i)
                matches = op.getSignature()[i].getType().equals(signature[i]);
            if (!matches)
                continue;
            if (op.getImpact() != MBeanOperationInfo.INFO)
                throw new SecurityException(RESOURCE.getString(mbeansResource.INVALID_MBEAN_OPER_ACCESS_LEVEL));
            return server.invoke(mbeanName, operation, params, signature);
        }
        throw new IllegalArgumentException(MBeanUtilities.formatMessage(RESOURCE.getString(mbeansResource.OPERATION_NOT_FOUND_MSG),
                                                                         new Object[] {operation}));
    }
}
