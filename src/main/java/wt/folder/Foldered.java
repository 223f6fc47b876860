package wt.folder;

public interface Foldered extends FolderEntry {

    public static final String FOLDERING_INFO = "folderingInfo";

    public FolderingInfo getFolderingInfo();

    public void setFolderingInfo(FolderingInfo folderingInfo);

    public CabinetReference getCabinet();

    public SubFolderReference getParentFolder();

    public default String getCabinetName() {
        CabinetReference cabinet = getCabinet();
        return cabinet == null ? null : cabinet.getName();
    }
}
