package wt.doc;

import java.util.Vector;

import wt.content.FormatContentHolder;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

@RemoteInterface
public interface WTDocumentService {

    ConfigSpec findWTDocumentConfigSpec() throws WTException;

    FormatContentHolder createDocument(String className, DocumentFormData formData) throws WTException;

    FormatContentHolder postCreateDocument(FormatContentHolder document, DocumentFormData formData) throws WTException;

    FormatContentHolder updateDocument(FormatContentHolder document, DocumentFormData formData) throws WTException;

    FormatContentHolder postUpdateDocument(FormatContentHolder document, DocumentFormData formData) throws WTException;

    FormatContentHolder checkinDocument(FormatContentHolder document, DocumentFormData formData) throws WTException;

    boolean validDocTemplateIdentity(String name, String number, String containerName) throws WTException;

    Vector getWTDocumentStructure(WTDocument document, WTDocumentConfigSpec configSpec, int level) throws WTException;
}
