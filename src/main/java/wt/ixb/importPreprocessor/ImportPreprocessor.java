package wt.ixb.importPreprocessor;

import wt.ixb.publicforapps.ImportContainer;
import wt.util.WTException;

public interface ImportPreprocessor {

    public ImportContainer preProcess() throws WTException;
}
