package wt.ixb.pdx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.ApplicationExportHandlerTemplate;
import wt.util.WTException;

public class PDXExportHandler extends ApplicationExportHandlerTemplate {

    private final ExportPackageForPDX exportPackage;
    private final File inputDir;
    private final List<File> documents = new ArrayList<File>();
    private final List<Boolean> seeds = new ArrayList<Boolean>();

    public PDXExportHandler(ExportPackageForPDX ep, String exportInputDir) {
        exportPackage = ep;
        inputDir = new File(exportInputDir);
        inputDir.mkdirs();
    }

    @Override
    public synchronized String storeDocument(IxbElement root, String dtdName) throws WTException {
        String name = root.getTag() + '-' + documents.size() + ".xml";
        documents.add(root.store(new File(inputDir, name), dtdName));
        seeds.add(exportPackage.objectIsSeed(String.valueOf(root.getValue("ObjectID"))));
        return name;
    }

    public void transformToPDXFormat(String xslFilePath, String pdxFileName) throws WTException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document all = factory.newDocumentBuilder().newDocument();
            Element pkg = all.createElement("ExportPackage");
            pkg.setAttribute("name", exportPackage.getName());
            pkg.setAttribute("description", exportPackage.getDescription());
            pkg.setAttribute("exporterName", exportPackage.getExporterName());
            pkg.setAttribute("createdDateTime", PDXExportHelper.toPDXDateTimeFormat(System.currentTimeMillis()));
            all.appendChild(pkg);
            for (int i = 0; i < documents.size(); i++) {
                Element object = (Element) all.importNode(
                        factory.newDocumentBuilder().parse(documents.get(i)).getDocumentElement(), true);
                object.setAttribute("isSeed", seeds.get(i).toString());
                pkg.appendChild(object);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new File(xslFilePath)));
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter body = new StringWriter();
            transformer.transform(new DOMSource(all), new StreamResult(body));
            try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(inputDir, pdxFileName)), "UTF-8")) {
                out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                out.write(PDXExportHelper.getDtdString());
                out.write(body.toString());
            }
            for (File document : documents)
                document.delete();
            documents.clear();
            seeds.clear();
        } catch (Exception e) {
            throw new WTException(e);
        }
    }

    public void createZip(File localZipDir, String localZipFileName) throws WTException {
        localZipDir.mkdirs();
        File[] files = inputDir.listFiles();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(localZipDir, localZipFileName)))) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                if (!file.isFile())
                    continue;
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0;)
                        zip.write(buffer, 0, n);
                }
                zip.closeEntry();
            }
        } catch (Exception e) {
            throw new WTException(e);
        }
    }
}
