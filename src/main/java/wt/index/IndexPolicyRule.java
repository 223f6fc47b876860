package wt.index;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.Selector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class IndexPolicyRule extends IndexPolicy {

    static final long serialVersionUID = 1;

    public static final String SELECTOR = "selector";
    public static final String INDEXERS = "indexers";

    Selector selector;
    IndexerSet indexers;

    public static IndexPolicyRule newIndexPolicyRule(Selector selector) throws WTException {
        IndexPolicyRule policy = new IndexPolicyRule();
        policy.initialize();
        policy.selector = selector;
        policy.setPolicyOwnerRef(selector.getOwnerRef());
        return policy;
    }

    public Selector getSelector() {
        return selector;
    }

    public IndexerSet getIndexers() {
        return indexers;
    }

    public void setIndexers(IndexerSet indexers) {
        this.indexers = indexers;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(selector);
        output.writeObject(indexers);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        selector = (Selector) input.readObject();
        indexers = (IndexerSet) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(SELECTOR, selector, Selector.class, true);
        output.setString(INDEXERS, indexers == null ? null : indexers.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        selector = (Selector) input.readObject(SELECTOR, selector, Selector.class, true);
        indexers = new IndexerSet(input.getString(INDEXERS));
    }

    public String getConceptualClassname() {
        return IndexPolicyRule.class.getName();
    }
}
