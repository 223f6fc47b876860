package wt.content;

import wt.fc.collections.WTKeyedMap;

public class DefaultRenameFileDelegate implements RenameFileDelegate {

    public String getFileName(ContentHolder holder, ApplicationData data, boolean isValidate, WTKeyedMap map) {
        return data.getFileName();
    }
}
