package wt.folder;

public interface SubFolderTypeInterface {

    public void setValue(String attributeName, String attributeValues);

    public Object getValue();
}
