package wt.folder;

public interface CabinetMember extends FolderEntry {

    public static final String CABINET = "cabinet";

    public CabinetReference getCabinet();

    public void setCabinet(CabinetReference cabinet);
}
