package wt.index;

import wt.fc.Persistable;

public interface Indexable extends Persistable {

    public static final String INDEXER_SET = "indexerSet";

    public IndexerSet getIndexerSet();

    public void setIndexerSet(IndexerSet indexerSet);
}
