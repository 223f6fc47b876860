package wt.facade.ixndb.mould;

import java.util.List;

import wt.facade.ixb.IxbDocument;
import wt.util.WTException;

public interface Mould {

	List<IxbDocument> instances(List<IxbDocument> builders) throws WTException;

	IxbDocument instance(IxbDocument doc) throws WTException;

	void compare(Mould mould, DiffCollector diff);
}
