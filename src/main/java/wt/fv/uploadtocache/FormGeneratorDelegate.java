package wt.fv.uploadtocache;

import java.util.Hashtable;

import wt.httpgw.HTTPResponse;
import wt.util.WTException;

public interface FormGeneratorDelegate {

	void generateForm(HTTPResponse response, Hashtable feedBackTable, Hashtable descriptorTable) throws WTException;
}
