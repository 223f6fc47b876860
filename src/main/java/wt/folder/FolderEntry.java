package wt.folder;

public interface FolderEntry extends CabinetBased {
}
