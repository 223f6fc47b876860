package wt.fc.collections;

import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;

interface ReferenceBased
{
    WTReference getReference( Persistable obj );

    WTReference getReference( QueryKey key );

    WTReference getReference( WTReference ref );
}
