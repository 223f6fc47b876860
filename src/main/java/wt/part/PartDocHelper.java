package wt.part;

import java.io.IOException;

import wt.doc.DocumentType;
import wt.doc.WTDocument;
import wt.util.WTException;
import wt.util.WTProperties;

public class PartDocHelper {

    public static boolean isWcPDMMethod() throws WTException {
        try {
            return WTProperties.getLocalProperties().getProperty("wt.part.partDocWcPDMMethod", false);
        }
        catch (IOException e) {
            throw new WTException(e);
        }
    }

    public static boolean isReferenceDocument(WTDocument document) throws WTException {
        return DocumentType.toDocumentType("$$Reference").equals(document.getDocType());
    }
}
