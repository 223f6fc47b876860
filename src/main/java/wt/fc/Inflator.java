package wt.fc;

import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionForeignKey;

public interface Inflator {

	boolean isCacheEnabled();

	void setCacheEnabled(boolean enable);

	void clear();

	Persistable get(CachedObjectReference reference) throws WTRuntimeException;

	Persistable refresh(CachedObjectReference reference) throws WTException;

	Persistable get(ObjectIdentifier oid) throws WTRuntimeException;

	Persistable refresh(ObjectIdentifier oid) throws WTException;

	Iterated get(VersionForeignKey vfk) throws WTRuntimeException;

	Iterated refresh(VersionForeignKey vfk) throws WTException;
}
