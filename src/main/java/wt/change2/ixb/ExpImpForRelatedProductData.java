package wt.change2.ixb;

import java.util.List;

import wt.change2.ixb.attr.ExpImpChangeHelper;
import wt.fc.BinaryLink;
import wt.fc.collections.WTHashSet;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;

public abstract class ExpImpForRelatedProductData extends ExpImpForChangeLink
{
	protected boolean isPendingChangeLink()
	{
		return false;
	}

	@Override
	public List<IxbHndHelper.ElementObjectPair> storeObjects(final List<IxbHndHelper.ElementObjectPair> list, final Importer importer)
	throws WTException
	{
		final List<IxbHndHelper.ElementObjectPair> stored = super.storeObjects(list, importer);
		if (isPendingChangeLink() && stored != null && !stored.isEmpty())
		{
			final WTHashSet changeItems = new WTHashSet(stored.size());
			for (IxbHndHelper.ElementObjectPair pair : stored)
				changeItems.add(((BinaryLink) pair.object).getRoleAObject());
			ExpImpChangeHelper.addPendingChangeItems(changeItems);
		}
		return stored;
	}
}
