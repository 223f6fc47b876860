package wt.ixb.actor;

import java.util.Map;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.util.WTException;
import wt.util.WTMessage;

public class ActorFactory {

	private static final String RESOURCE = "wt.ixb.actor.actorResource";

	private static final String[] ACTOR_PACKAGES = { "wt.ixb.actor.", "wt.ixb.epm.actor." };

	static final String PICK_EXISTING_OBJECT = "PickExistingObject";

	private static final Map<String, String> ACTOR_OBJECT_TYPES = Map.of("EPMSepFamilyTable", "FT");

	static String getActorPrefix(String action) {
		return PICK_EXISTING_OBJECT.equals(action) ? "PickingExistingObject" : action;
	}

	public static ActorTemplateForPersistable createActorForHandler(ClassExporterImporterTemplate handler, String action, boolean required)
			throws WTException {
		return (ActorTemplateForPersistable) createActor(action, handler instanceof ExpImpForLinkObject ? "Link" : "Persistable", required);
	}

	public static ActorTemplate createVersionedActor(String action, String objectType, boolean required) throws WTException {
		ActorTemplate actor = objectType == null ? null : createActor(action, objectType, false);
		return actor instanceof ActorTemplateForVersioned ? actor : createActor(action, "Versioned", required);
	}

	public static ActorTemplate createActor(String action, String objectType) throws WTException {
		ActorTemplate actor = objectType == null ? null : createActor(action, objectType, false);
		return actor != null ? actor : createActor(action, null, true);
	}

	public static ActorTemplate createActor(String action, String objectType, boolean required) throws WTException {
		if (action != null) {
			String name = getActorPrefix(action) + "ActorFor" + (objectType == null ? "Persistable" : ACTOR_OBJECT_TYPES.getOrDefault(objectType, objectType));
			for (String pkg : ACTOR_PACKAGES) {
				try {
					Class<?> actorClass = Class.forName(pkg + name);
					if (ActorTemplate.class.isAssignableFrom(actorClass)) {
						return (ActorTemplate) actorClass.getDeclaredConstructor().newInstance();
					}
				} catch (ClassNotFoundException e) {
					continue;
				} catch (ReflectiveOperationException e) {
					throw new WTException(e);
				}
			}
		}
		if (required) {
			throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "ACTOR_NOT_FOUND", new Object[] { action, objectType }));
		}
		return null;
	}
}
