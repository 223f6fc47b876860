package wt.doc;

import wt.util.WTException;
import wt.vc.config.ConfigSpec;

public interface WTDocumentService {

    ConfigSpec findWTDocumentConfigSpec() throws WTException;

    boolean validDocTemplateIdentity(String name, String number, String containerName) throws WTException;
}
