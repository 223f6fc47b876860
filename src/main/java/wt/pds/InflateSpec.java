package wt.pds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class InflateSpec extends CompoundQuerySpec
{
	static final long serialVersionUID = 1;

	public InflateSpec(OidArray rawOids) throws WTException, WTPropertyVetoException
	{
		this(rawOids.getRawOids());
	}

	public InflateSpec(Object[] oids) throws WTException
	{
		Map<String, List<Long>> idsByClass = new LinkedHashMap<String, List<Long>>();
		for (Object oid : oids)
		{
			Object[] pair = (Object[]) oid;
			idsByClass.computeIfAbsent((String) pair[0], k -> new ArrayList<Long>()).add(Long.valueOf(((Number) pair[1]).longValue()));
		}
		for (Map.Entry<String, List<Long>> entry : idsByClass.entrySet())
		{
			Class targetClass;
			try
			{
				targetClass = Class.forName(entry.getKey());
			}
			catch (ClassNotFoundException e)
			{
				throw new ClassNotConcreteException(entry.getKey());
			}
			long[] ids = new long[entry.getValue().size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = entry.getValue().get(i).longValue();
			QuerySpec spec = new QuerySpec(targetClass);
			spec.appendWhere(new SearchCondition(targetClass, "thePersistInfo.theObjectIdentifier.id", ids), new int[] { 0 });
			addComponent(spec);
		}
	}

	public BasicResultCursor getResultCursor()
	{
		return new BasicResultCursor(this);
	}
}
