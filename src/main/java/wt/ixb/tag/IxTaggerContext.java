package wt.ixb.tag;

import java.util.List;

public interface IxTaggerContext {

    public long getImportFileCount();

    public long getIslandEnableFileCount();

    public long getNewObjectCount();

    public List<IxbTransactionUnit> getTransactionUnitList();
}
