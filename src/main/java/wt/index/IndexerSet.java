package wt.index;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class IndexerSet implements Serializable {

    static final long serialVersionUID = 1;

    private static final String SEPARATOR = ",";

    private final Set<String> indexers = new LinkedHashSet<String>();

    public IndexerSet() {
    }

    public IndexerSet(String indexers) {
        if (indexers != null) {
            StringTokenizer tokens = new StringTokenizer(indexers, SEPARATOR);
            while (tokens.hasMoreTokens()) {
                String indexer = tokens.nextToken().trim();
                if (indexer.length() > 0) {
                    this.indexers.add(indexer);
                }
            }
        }
    }

    public void addIndexer(String indexer) {
        if (indexer != null && indexer.trim().length() > 0) {
            indexers.add(indexer.trim());
        }
    }

    public void merge(IndexerSet other) {
        if (other != null) {
            indexers.addAll(other.indexers);
        }
    }

    public String getIndexers() {
        return toString();
    }

    public Enumeration<String> elements() {
        return Collections.enumeration(indexers);
    }

    public boolean isEmpty() {
        return indexers.isEmpty();
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        for (Iterator<String> i = indexers.iterator(); i.hasNext();) {
            buffer.append(i.next());
            if (i.hasNext()) {
                buffer.append(SEPARATOR);
            }
        }
        return buffer.toString();
    }
}
