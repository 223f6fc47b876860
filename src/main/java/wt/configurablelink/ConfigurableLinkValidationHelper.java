package wt.configurablelink;

import com.ptc.core.meta.common.TypeIdentifier;

import java.util.Iterator;

import wt.configurablelink.ConfigurableLinkHelper.ConfigLinkType;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.Iterated;

final class ConfigurableLinkValidationHelper {

    private static final String RESOURCE = "wt.configurablelink.configurablelinkResource";

    private ConfigurableLinkValidationHelper() {
    }

    static void validateParameters(WTReference roleAObjectRef, TypeIdentifier linkType, WTCollection roleBObjects) {
        validateNotNull(roleAObjectRef, "roleAObjectRef");
        validateNotNull(linkType, "linkType");
        validateNotNull(roleBObjects, "roleBObjects");
    }

    static void validateParameters(WTReference roleAObjectRef, TypeIdentifier linkType, WTCollection roleBObjects,
            TypeIdentifier baseLinkType) {
        validateParameters(roleAObjectRef, linkType, roleBObjects);
        if (!linkType.isDescendedFrom(baseLinkType)) {
            throw new IllegalArgumentException(
                    WTMessage.getLocalizedMessage(RESOURCE, "5", new Object[] { linkType.getTypename() }));
        }
    }

    static void validateRoleAObject(WTReference roleAObjectRef, ConfigLinkType type) {
        validateRoleClass(roleAObjectRef.getReferencedClass(), type != ConfigLinkType.CONFIGURABLE_MASTERS_LINK);
    }

    static void validateRoleBObject(WTReference roleBObjectRef, ConfigLinkType type) {
        validateRoleClass(roleBObjectRef.getReferencedClass(), type == ConfigLinkType.CONFIGURABLE_DESCRIBE_LINK
                || type == ConfigLinkType.CONFIGURABLE_REVISION_LINK);
    }

    static void validateRoleBObjects(WTCollection roleBReferences, ConfigLinkType type) {
        for (Iterator i = roleBReferences.referenceIterator(); i.hasNext();) {
            validateRoleBObject((WTReference) i.next(), type);
        }
    }

    private static void validateNotNull(Object parameter, String name) {
        if (parameter == null) {
            throw new IllegalArgumentException(WTMessage.getLocalizedMessage(RESOURCE, "13", new Object[] { name }));
        }
    }

    private static void validateRoleClass(Class roleClass, boolean iterationRequired) {
        if (iterationRequired && (roleClass == null || !Iterated.class.isAssignableFrom(roleClass))) {
            throw new IllegalArgumentException(ConfigurableLinkHelper.getClassNotSupportedMessage(roleClass));
        }
        try {
            ConfigurableLinkHelper.validateSupportedRoleClass(roleClass);
        } catch (WTException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage(), e);
        }
    }
}
