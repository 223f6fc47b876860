package wt.doc;

import java.util.Vector;

import wt.content.FormatContentHolder;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.struct.StructHelper;
import wt.vc.config.ConfigSpec;

public class StandardWTDocumentService extends StandardManager implements WTDocumentService {

    static final long serialVersionUID = 1;

    private static final String CLASSNAME = StandardWTDocumentService.class.getName();

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardWTDocumentService newStandardWTDocumentService() throws WTException {
        StandardWTDocumentService instance = new StandardWTDocumentService();
        instance.initialize();
        return instance;
    }

    public ConfigSpec findWTDocumentConfigSpec() throws WTException {
        return WTDocumentConfigSpec.newWTDocumentConfigSpec();
    }

    public FormatContentHolder createDocument(String className, DocumentFormData formData) throws WTException {
        return DocumentFactory.createDocument(className, formData);
    }

    public FormatContentHolder postCreateDocument(FormatContentHolder document, DocumentFormData formData) throws WTException {
        return DocumentFactory.postCreateDocument(document, formData);
    }

    public FormatContentHolder updateDocument(FormatContentHolder document, DocumentFormData formData) throws WTException {
        return DocumentFactory.updateDocument(document, formData);
    }

    public FormatContentHolder postUpdateDocument(FormatContentHolder document, DocumentFormData formData) throws WTException {
        return DocumentFactory.postUpdateDocument(document, formData);
    }

    public FormatContentHolder checkinDocument(FormatContentHolder document, DocumentFormData formData) throws WTException {
        return DocumentFactory.checkinDocument(document, formData);
    }

    public boolean validDocTemplateIdentity(String name, String number, String containerName) throws WTException {
        QuerySpec query = new QuerySpec(WTDocument.class);
        query.appendWhere(new SearchCondition(WTDocument.class, "template.templated", SearchCondition.IS_TRUE), new int[] { 0 });
        QueryResult templates = PersistenceHelper.manager.find(query);
        while (templates.hasMoreElements()) {
            WTDocument template = (WTDocument) templates.nextElement();
            if (template.getName().equals(name) && !template.getNumber().equals(number)
                    && (containerName == null || containerName.equals(template.getContainerName()))) {
                return false;
            }
        }
        return true;
    }

    public Vector getWTDocumentStructure(WTDocument document, WTDocumentConfigSpec configSpec, int level) throws WTException {
        Vector structure = new Vector();
        addWTDocumentStructure(document, configSpec, level, structure);
        return structure;
    }

    private void addWTDocumentStructure(WTDocument document, WTDocumentConfigSpec configSpec, int level, Vector structure) throws WTException {
        structure.addElement(document);
        QueryResult used = StructHelper.service.navigateUsesToIteration(document, true, new ConfigSpec[] { configSpec });
        while (used.hasMoreElements()) {
            Object child = used.nextElement();
            if (child instanceof WTDocument && !structure.contains(child)) {
                addWTDocumentStructure((WTDocument) child, configSpec, level + 1, structure);
            }
        }
    }
}
