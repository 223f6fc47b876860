package com.ptc.core.query.report.client.generation;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

import wt.fc.QueryResult;
import wt.query.qml.DomProcessor;
import wt.query.qml.QMLHelper;
import wt.query.template.CompositeSAXSource;
import wt.query.template.DelegationXSLSpec;
import wt.query.template.DelegationXSLSpec2;
import wt.query.template.ReportTemplate;
import wt.query.template.TableModelSAXSource;
import wt.query.template.URLXSLSpec;
import wt.query.template.URLXSLSpec2;
import wt.query.template.XSLSpec;
import wt.util.WTException;
import wt.util.xml.xslt.XMLSource;

public class ReportGenerationHelper
{
    public static final String DEFAULT_ENCODING = "UTF-8";

    private static final String DELEGATE_STYLESHEETS = "templates/reports/";

    public static XMLSource generateReportOutput(ReportTemplate reportTemplate, String qml, Hashtable parameters, Locale locale,
            Integer maxResults) throws WTException
    {
        DomProcessor processor = new DomProcessor();
        processor.parse(new InputSource(new StringReader(qml)));
        QMLHelper.Query query = QMLHelper.buildQuery(processor.getDocument(), parameters);
        QueryResult result = query.execute(maxResults);
        final List<Class> types = query.getTypes();
        DefaultTableModel model = new DefaultTableModel(new Vector(query.getHeadings()), 0)
        {
            public Class getColumnClass(int column)
            {
                return types.get(column);
            }
        };
        while (result.hasMoreElements()) {
            model.addRow((Object[]) result.nextElement());
        }
        CompositeSAXSource source = new CompositeSAXSource("queryResult");
        source.addComponent(new TableModelSAXSource(model));
        return source;
    }

    public static void generate(XMLSource source, XSLSpec xslSpec, Map parameters, Locale locale, String baseURI,
            ReportOutputMetaData outputMetaData) throws WTException
    {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer(stylesheet(xslSpec));
            if (parameters != null) {
                for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    transformer.setParameter(entry.getKey().toString(), entry.getValue());
                }
            }
            if (locale != null) {
                transformer.setParameter("locale", locale.toString());
            }
            String encoding = transformer.getOutputProperty(OutputKeys.ENCODING);
            if (encoding == null) {
                encoding = DEFAULT_ENCODING;
            }
            String mediaType = transformer.getOutputProperty(OutputKeys.MEDIA_TYPE);
            if (mediaType != null) {
                outputMetaData.setContentType(mediaType + ";charset=" + encoding);
            }
            Writer writer = outputMetaData.getWriter(Charset.forName(encoding));
            Source input = source.getSource();
            if (baseURI != null) {
                input.setSystemId(baseURI);
            }
            transformer.transform(input, new StreamResult(writer));
            writer.flush();
        } catch (TransformerException | IOException e) {
            throw new WTException(e);
        }
    }

    public static void generate(XMLSource source, XSLSpec xslSpec, Map parameters, Locale locale, OutputStream outputStream,
            ReportOutputMetaData outputMetaData) throws WTException
    {
        outputMetaData.setOutputStream(outputStream);
        generate(source, xslSpec, parameters, locale, (String) null, outputMetaData);
    }

    private static Source stylesheet(XSLSpec xslSpec) throws WTException
    {
        URL url = null;
        if (xslSpec instanceof URLXSLSpec) {
            url = ((URLXSLSpec) xslSpec).getURL();
        } else if (xslSpec instanceof URLXSLSpec2) {
            url = ((URLXSLSpec2) xslSpec).getURL();
        } else if (xslSpec instanceof DelegationXSLSpec) {
            url = delegateStylesheet(((DelegationXSLSpec) xslSpec).getServiceName());
        } else if (xslSpec instanceof DelegationXSLSpec2) {
            url = delegateStylesheet(((DelegationXSLSpec2) xslSpec).getServiceName());
        }
        if (url == null) {
            throw new WTException("No stylesheet for report format " + xslSpec);
        }
        return new StreamSource(url.toExternalForm());
    }

    private static URL delegateStylesheet(String serviceName)
    {
        return ReportGenerationHelper.class.getClassLoader().getResource(DELEGATE_STYLESHEETS + serviceName + ".xsl");
    }
}
