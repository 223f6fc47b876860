/*
 * Static helpers for persisted collections: type checks on references, state and
 * member-delete-action lookups that fall back to defaults when a holder has no collection info,
 * and background refresh decisions. The refresh decision reaches a delegate factory known only by
 * name. Its class is loaded lazily through a holder, its getInstance and
 * getCollectionRefreshQueueDelegate methods are looked up once and cached by synchronized getters,
 * and the delegate returned for the type's class is asked reflectively. The holder overload
 * derives the type and the organization container and hands them to the type overload.
 */
package wt.facade.persistedcollection;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifierHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import wt.fc.WTReference;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.services.ServiceFactory;
import wt.type.ClientTypedUtility;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public final class PersistedCollectionHelper {
	private static final String
	INTERNAL_CLASS_TYPE_NAME = "com.ptc.core.percol.PersistedCollectionInternal";
	
	/**
	 * These two cached lookups stay null until their synchronized getters first run, and after
	 * that they are only read through those getters.
	 */
	private static Method methodDelegateFactoryGetInstance;
	private static Method methodGetCollectionRefreshDelegate;

	// Holder class to initialize lazily.
	private static final class InternalClassTypeHolder {
		/**
		 * Same lazy pattern as the factory holder: the class is loaded only when getInternalType
		 * first runs, and a load failure leaves the holder permanently unusable.
		 */
		static final InternalClassTypeHolder instance = new InternalClassTypeHolder();
		
		private final Class<?> internalClassType;

		private InternalClassTypeHolder() {
			Class<?> temp = null;
			try {
				temp = Class.forName(INTERNAL_CLASS_TYPE_NAME);
			} catch (ClassNotFoundException e) {
				throw new ExceptionInInitializerError(e);
			}
			internalClassType = temp;
		}
		
		Class<?> getType() { return internalClassType; }
	}

	// Holder class to initialize lazily.
	private static final class DelegateFactoryClassHolder {
		static final DelegateFactoryClassHolder instance = new DelegateFactoryClassHolder();
		
		private final Class<?> classDelegateFactory;

		private DelegateFactoryClassHolder() {
			Class<?> temp = null;
			try {
				temp = Class.forName("com.ptc.core.percol.PersistedCollectionDelegateFactory");
			} catch (ClassNotFoundException e) {
				throw new ExceptionInInitializerError(e);
			}
			classDelegateFactory = temp;
		}
		
		Class<?> getType() { return classDelegateFactory; }
	}

	/**
	 * Returns the internal class named by INTERNAL_CLASS_TYPE_NAME, loading it on the first call.
	 */
	public static Class<?> getInternalType() {
		return InternalClassTypeHolder.instance.getType();
	}


    /**
     * Resolved once, when this helper class is initialized, so any use of the helper triggers the
     * service lookup.
     */
    public static final PersistedCollectionService service =
        ServiceFactory.getService(PersistedCollectionService.class);

    public static boolean allowsNesting(PersistedCollectionHolder holder) {
        // A null holder gives false, since instanceof is false for null.
        return (holder instanceof PersistedCollectionNestedHolder);
    }

    public static boolean isPersistedCollectionHolder(WTReference ref) {
        // A null reference gives false. Otherwise the referenced class must be
        // PersistedCollectionHolder or any subtype of it.
        return ref == null ? false : PersistedCollectionHolder.class.isAssignableFrom(ref.getReferencedClass());
    }

    public static boolean isPersistedCollectableHolder(WTReference ref) {
        return ref == null ? false : PersistedCollectableHolder.class.isAssignableFrom(ref.getReferencedClass());
    }

    public static boolean isPersistedCollectable(WTReference ref) {
        return ref == null ? false : PersistedCollectable.class.isAssignableFrom(ref.getReferencedClass());
    }

    public static PersistedCollectionState getState(PersistedCollectionHolder holder) {
        // A holder with no collection info counts as CHECKED_IN. A null holder throws
        // NullPointerException.
        return holder.getCollectionInfo() == null ? PersistedCollectionState.CHECKED_IN :
                                                    holder.getCollectionInfo().getState();
    }

    public static boolean isCheckedIn(PersistedCollectionHolder holder) {
        return PersistedCollectionState.CHECKED_IN.equals(getState(holder));
    }

    public static boolean isCheckedOut(PersistedCollectionHolder holder) {
        return PersistedCollectionState.CHECKED_OUT.equals(getState(holder));
    }

    public static boolean isFrozen(PersistedCollectionHolder holder) {
        return PersistedCollectionState.FROZEN.equals(getState(holder));
    }

    public static PersistedCollectionDeleteAction getMemberDeleteAction(PersistedCollectionHolder holder) {
        // With no collection info, members default to REMOVE when they are deleted.
        return holder.getCollectionInfo() == null ? PersistedCollectionDeleteAction.REMOVE :
                                                    holder.getCollectionInfo().getMemberDeleteAction();
    }

    public static void setMemberDeleteAction(
        PersistedCollectionHolder holder,
        PersistedCollectionDeleteAction action)
        throws WTException, WTPropertyVetoException {

        // The collection info is created on demand, so a delete action can be set even on a holder
        // that never had one. The holder is also passed to the setter along with the action.
        if (holder.getCollectionInfo() == null) {
            holder.setCollectionInfo(PersistedCollectionInfo.newPersistedCollectionInfo());
        }
        holder.getCollectionInfo().setMemberDeleteAction(action, holder);
    }
    
    /**
     * Indicate if the collector service based queuing is enabled for background refresh.
     * 
     * @throws WTException thrown if server properties cannot be fetched
     * @return true if collector based queue refresh is enabled
     */
    public static boolean isCollectorBasedRefreshEnabled() throws WTException {
    	try {
			// When the property is absent, the second argument makes the answer false, so
			// background refresh stays off unless it is configured.
			return WTProperties.getServerProperties().getProperty("com.ptc.core.percol.collectorBasedRefreshInBackground", false);
		} catch (IOException e) {
			throw new WTException(e);
		}
    }
    
    /**
     * Indicate if the collection refresh in background should be enabled for the specified Type and Container.
     * 
     * @param typeIdentifier - Class type to check
     * @param container - Optional Organization or Context.
     * @return true if background refresh is enabled for the Type
     */
    public static boolean isBackgroundRefreshEnabled(final TypeIdentifier typeIdentifier, final OrgContainer container) throws WTException {
    	// Starts false, so a null type returns false without loading the factory or any delegate.
    	boolean result = false;
    	
    	// a null type is never enabled for background refresh
    	if (typeIdentifier != null) {
	    	try {
				// Load the delegate for the type's class and ask it
				Object delegate = getGetCollectionRefreshDelegateMethod().invoke(getDelegateFactoryInstance(), 
						Class.forName(ClientTypedUtility.getClassname(typeIdentifier)));
				
				// The method is looked up on the delegate's runtime class on every call, so the
				// delegate must declare a public isEnabledForBackgroundRefresh taking a
				// TypeIdentifier and an OrgContainer.
				Method enableMethod = delegate.getClass().getMethod("isEnabledForBackgroundRefresh", TypeIdentifier.class, OrgContainer.class);
				result = (boolean) enableMethod.invoke(delegate, typeIdentifier, container);
			} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException e) {
				// Reflection failures, including an exception thrown inside the delegate (arriving
				// as InvocationTargetException), are rethrown as the unchecked WTRuntimeException,
				// not as WTException.
				throw new WTRuntimeException(e);
			}
    	}

    	return result;
    }
    
	private static Object getDelegateFactoryInstance() {
    	Object result = null;
		try {
			// The factory's static getInstance is invoked on every call, and its result is not
			// cached here.
			result = getFactoryGetInstanceMethod().invoke(null);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new WTRuntimeException(e);
		}
		
		return result;
    }

    /**
     * The synchronized static getter locks on the helper class, so concurrent first calls still do
     * one lookup. Touching DelegateFactoryClassHolder loads the factory class, and a failure there
     * propagates as an Error.
     */
    private synchronized static Method getFactoryGetInstanceMethod() {
    	if (methodDelegateFactoryGetInstance == null) {
    		try {
				methodDelegateFactoryGetInstance = DelegateFactoryClassHolder.instance.getType().getMethod("getInstance");
			} catch (NoSuchMethodException | SecurityException e) {
				throw new WTRuntimeException(e);
			}
    	}
    	
    	// Takes effect only when assertions are enabled. The lookup above either assigns the
    	// method or throws.
    	assert methodDelegateFactoryGetInstance!=null;

		return methodDelegateFactoryGetInstance;
    }
    
    private synchronized static Method getGetCollectionRefreshDelegateMethod() {
    	if (methodGetCollectionRefreshDelegate == null) {
    		try {
				// The looked-up signature takes one Class argument: the class of the type whose
				// refresh delegate is wanted.
				methodGetCollectionRefreshDelegate = DelegateFactoryClassHolder.instance.getType().getMethod("getCollectionRefreshQueueDelegate", Class.class);
			} catch (NoSuchMethodException | SecurityException | IllegalArgumentException e) {
				throw new WTRuntimeException(e);
			}
    	}
    	
    	assert methodGetCollectionRefreshDelegate!=null;

		return methodGetCollectionRefreshDelegate;
    }
    
    /**
     * Indicate if the collection refresh in background should be enabled for the specified holder.
     * 
     * @param holder the collection holder to check; only contained holders can be enabled
     * @return true if background refresh is enabled
     */
    public static boolean isBackgroundRefreshEnabled(final PersistedCollectionHolder holder) throws WTException {
    	boolean result = false;
    	// Only contained holders can be checked, so a null or non-contained holder gives false
    	// without any lookup.
    	if (holder != null && holder instanceof WTContained) {
    		// The type comes from the holder's type identifier and the container from the holder's
    		// organization container, then both go to the type-based overload.
    		result = isBackgroundRefreshEnabled(TypeIdentifierHelper.getType(holder), WTContainerHelper.service.getOrgContainer((WTContained)holder));
    	}
    	
    	return result;
    }
}
