/*
 * Wraps a cached reference to a WTContainerTemplateMaster. The static factory builds and
 * initializes one, and getMaster returns the held object typed as a master. The inflate methods
 * re-initialize it from a persistable or from another cached reference. Stream reading goes
 * through the base class, which reads the version number and then calls the version reader here.
 */
package wt.inf.template;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.CachedObjectReference;
import wt.fc.Persistable;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * An object of this class caches a reference to a WTContainerTemplateMaster
 * object.
 */
@GenAsObjectMappable(
		superClass=CachedObjectReference.class,
		versions=474185184433863156L,
		properties={
			@GeneratedProperty(
					name="object",
					type=WTContainerTemplateMaster.class,
					concrete=false,
					accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE, setExceptions={}),
					constraints=@PropertyConstraints(required=false),
					columnProperties=@ColumnProperties(persistent=false)
				)
		})
public class WTContainerTemplateMasterReference extends _WTContainerTemplateMasterReference {
	static final long serialVersionUID = 1;
	// Any WTException from initialize propagates, so a caller never receives a reference that
	// initialize did not accept.
	public static WTContainerTemplateMasterReference newWTContainerTemplateMasterReference(
		WTContainerTemplateMaster master) throws WTException {
		WTContainerTemplateMasterReference ref = new WTContainerTemplateMasterReference();
		ref.initialize(master);
		return ref;
	}

	protected void initialize(WTContainerTemplateMaster master)
		throws WTException {
		super.initialize(master);
	}

	public WTContainerTemplateMaster getMaster() {
		return (WTContainerTemplateMaster) getObject();
	}

	// A non-master argument fails the cast inside the try. That failure, like any other, reaches
	// the caller as an unchecked WTRuntimeException.
	public void inflate(Persistable master) {
		try {
			this.initialize((WTContainerTemplateMaster) master);
		} catch (Throwable t) {
			throw new WTRuntimeException(t);
		}
	}

	// A null objectReference also fails inside the try, so it too reaches the caller as a
	// WTRuntimeException.
	public void inflate(CachedObjectReference objectReference) {
		try {
			this.initialize((WTContainerTemplateMaster) objectReference.getObject());
		} catch (Throwable t) {
			throw new WTRuntimeException(t);
		}
	}

	// This overrides the base-class reader of the same name. With t true nothing is read;
	// otherwise CachedObjectReference state is read, bypassing the base readExternal that would
	// read another version long.
	boolean readVersion474185184433863156L(ObjectInput in, long v, boolean t )
			throws IOException, java.lang.ClassNotFoundException {

		if(!t) super_readExternal_WTContainerTemplateMasterReference(in);
		return true;
	}
}
