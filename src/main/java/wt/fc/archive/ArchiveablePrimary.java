package wt.fc.archive;

public interface ArchiveablePrimary extends Archiveable {
}
