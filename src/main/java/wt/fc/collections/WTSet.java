package wt.fc.collections;

import java.util.Set;

public interface WTSet extends WTCollection, Set
{
}
