package wt.delta;

import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public interface DeltaListManager {

    public boolean add(DeltaType deltaType, WTCollection collection) throws WTException;

    public boolean add(DeltaType deltaType, ObjectReference objectRef) throws WTException;

    public boolean move(DeltaType toMoveFromDel, DeltaType toAddToDel, WTCollection collection) throws WTException;

    public boolean move(DeltaType toMoveFromDel, DeltaType toAddToDel, ObjectReference objectRef) throws WTException;

    public boolean remove(DeltaType deltaType, WTCollection collection) throws WTException;

    public boolean remove(DeltaType deltaType, ObjectReference objectRef) throws WTException;

    public boolean contains(DeltaType deltaType, ObjectReference objectRef) throws WTException;

    public boolean contains(DeltaType deltaType, WTCollection collection) throws WTException;

    public WTCollection get(DeltaType deltaType) throws WTException;

    public WTCollection get(DeltaType deltaType, WTCollection collection) throws WTException;

    public void setObjectChangedListener(ObjectChangedListener listener) throws WTException;
}
