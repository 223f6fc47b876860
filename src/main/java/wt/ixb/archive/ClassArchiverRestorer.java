package wt.ixb.archive;

public interface ClassArchiverRestorer {
}
