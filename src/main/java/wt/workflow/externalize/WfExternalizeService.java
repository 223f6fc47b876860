package wt.workflow.externalize;

import java.util.HashMap;

import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.workflow.definer.WfProcessTemplate;

@RemoteInterface
public interface WfExternalizeService {

    public boolean validatePreconditionsForExtern(WfProcessTemplate template, String packageName, boolean allIterations) throws WTException;

    public HashMap<String, String> executeExtern(WfProcessTemplate template, boolean latestIteration, boolean allIterations, String packageName)
            throws WTException;
}
