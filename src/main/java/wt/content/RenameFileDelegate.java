package wt.content;

import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

public interface RenameFileDelegate {

    public String getFileName(ContentHolder holder, ApplicationData data, boolean isValidate, WTKeyedMap map) throws WTException;
}
