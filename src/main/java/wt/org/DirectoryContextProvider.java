package wt.org;

public interface DirectoryContextProvider {

    public String getPrimaryService();

    public String getCreationBase(String service);
}
