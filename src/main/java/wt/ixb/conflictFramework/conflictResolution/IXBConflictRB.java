package wt.ixb.conflictFramework.conflictResolution;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class IXBConflictRB extends ListResourceBundle {

    private static final String[][] VALUES = {
        { "DIFFERENT_LASTKNOWN_REPOSITORY", "Different lastknown repository", "false" },
        { "DEFAULT_IXB_CONFLICT", "Default ixb conflict", "true" },
        { "FOLDER_NOT_FOUND", "Folder not found", "false" },
        { "CABINET_NOT_FOUND", "Cabinet not found", "false" },
        { "TEAM_NOT_FOUND", "Team not found", "false" },
        { "IBA_DEFINITION_NOT_FOUND", "Iba definition not found", "false" },
        { "BUSINESS_FIELD_NOT_FOUND", "Business field not found", "false" },
        { "BUSINESS_FIELD_DATA_STRUCTURE_NOT_MATCHED", "Business field data structure not matched", "false" },
        { "IBA_DEFINITION_INCONSISTENT", "Iba definition inconsistent", "false" },
        { "EXISTING_OBJECT_ATTRIBUTE_CONFLICT", "Existing object attribute conflict", "false" },
        { "EXISTING_OBJECT_IBA_TYPE_CONFLICT", "Existing object iba type conflict", "false" },
        { "EXISTING_OBJECT_IBA_UNIT_PRECISION_CONFLICT", "Existing object iba unit precision conflict", "false" },
        { "EXISTING_OBJECT_IBA_RATIO_DENOMINATOR_CONFLICT", "Existing object iba ratio denominator conflict", "false" },
        { "PROJECT_NOT_FOUND", "Project not found", "false" },
        { "NUMBER_EXISTS_WITH_DIFFERENT_UFID", "Number exists with different ufid", "false" },
        { "NAME_EXISTS_WITH_DIFFERENT_UFID", "Name exists with different ufid", "false" },
        { "NOT_AUTHORIZED", "Not authorized", "false" },
        { "MEASUREMENT_SYSTEM_NOT_EXIST", "Measurement system not exist", "false" },
        { "QUANTITY_OF_MEASURE_NOT_EXIST", "Quantity of measure not exist", "false" },
        { "TYPE_DEFINITION_NOT_EXIST", "Type definition not exist", "false" },
        { "TYPE_DEF_INSTANTIABLE_INCOMPARTIBLE", "Type def instantiable incompartible", "false" },
        { "IBA_VALUE_EXPECTED_FOR_TYPE_DEF", "Iba value expected for type def", "false" },
        { "TYPE_CONSTRAINT_EXPECTED_FOR_TYPE_DEF", "Type constraint expected for type def", "false" },
        { "EXTRA_TYPE_CONSTRAINT_FOR_TYPE_DEF", "Extra type constraint for type def", "false" },
        { "ICON_FILE_EXIST", "Icon file exist", "false" },
        { "GENERAL_ATTR_DIFF", "General attr diff", "false" },
        { "INCONSISTENT_LOGICAL_ID", "Inconsistent logical id", "false" },
        { "DOMAIN_NOT_FOUND", "Domain not found", "false" },
        { "ATTRIBUTE_ORGANIZATION_NOT_FOUND", "Attribute organization not found", "false" },
        { "EXISTING_OBJECT_HAS_MORE_IBA_VALUE", "Existing object has more iba value", "false" },
        { "EXISTING_OBJECT_HAS_FEWER_IBA_VALUE", "Existing object has fewer iba value", "false" },
        { "BUSINESS_ENTITY_NOT_EXIST", "Business entity not exist", "false" },
        { "CLASSIFICATION_NODE_NOT_EXIST", "Classification node not exist", "false" },
        { "CLASSIFICATION_STRUCT_REFERENCE_DIFF", "Classification struct reference diff", "false" },
        { "SECURED_INFO_CONFLICT", "Secured info conflict", "false" },
        { "ORGANIZATION_NOT_FOUND", "Organization not found", "false" },
        { "ORGANIZATION_SECURED_INFO_CONFLICT", "Organization secured info conflict", "false" },
        { "LC_TEMPLATE_NOT_FOUND", "Lc template not found", "false" },
        { "LC_STATE_NOT_FOUND", "Lc state not found", "false" },
        { "SET_STATE_DENIED", "Set state denied", "false" },
        { "REASSIGN_LIFECYCLE_NOT_PERMITTED", "Reassign lifecycle not permitted", "false" },
        { "VERSION_NOT_FOUND", "Version not found", "false" },
        { "EXISTING_OBJECT_CONFLICT", "Existing object conflict", "false" },
        { "NUMBER_NOT_FOUND_CONFLICT", "Number not found conflict", "false" },
        { "FOLDER_NOT_AUTHORIZED", "Folder not authorized", "false" },
        { "FOLDER_MARKED_SECURED", "Folder marked secured", "false" },
        { "CONTEXT_NOT_FOUND", "Context not found", "false" },
        { "VIEW_NOT_FOUND", "View not found", "false" },
        { "CONTAINER_MARKED_SECURED", "Container marked secured", "false" },
        { "SOLUTION_NOT_FOUND", "Solution not found", "false" },
        { "PRINCIPAL_REF_SECURED_INFO_CONFLICT", "Principal ref secured info conflict", "false" },
        { "PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED", "Principal ref user not found may be replicated", "false" },
        { "PRINCIPAL_REF_PARTICIPANT_NOT_FOUND", "Principal ref participant not found", "false" },
        { "PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT", "Principal ref existing object attribute conflict", "false" },
        { "PRINCIPAL_REF_PARTICIPANT_NOT_FOUND_RESOLUTIONSET_1", "Principal ref participant not found resolutionset 1", "false" },
        { "PRINCIPAL_REF_PARTICIPANT_NOT_FOUND_RESOLUTIONSET_2", "Principal ref participant not found resolutionset 2", "false" },
        { "PRINCIPAL_REF_PARTICIPANT_NOT_FOUND_RESOLUTIONSET_3", "Principal ref participant not found resolutionset 3", "false" },
        { "PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT_RESOLUTIONSET_1", "Principal ref existing object attribute conflict resolutionset 1", "false" },
        { "PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT_RESOLUTIONSET_2", "Principal ref existing object attribute conflict resolutionset 2", "false" },
        { "PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT_RESOLUTIONSET_3", "Principal ref existing object attribute conflict resolutionset 3", "false" },
        { "PRINCIPAL_REF_SECURED_INFO_CONFLICT_RESOLUTIONSET_1", "Principal ref secured info conflict resolutionset 1", "false" },
        { "PRINCIPAL_REF_SECURED_INFO_CONFLICT_RESOLUTIONSET_2", "Principal ref secured info conflict resolutionset 2", "false" },
        { "PRINCIPAL_REF_SECURED_INFO_CONFLICT_RESOLUTIONSET_3", "Principal ref secured info conflict resolutionset 3", "false" },
        { "PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_1", "Principal ref user not found may be replicated resolutonset 1", "false" },
        { "PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_2", "Principal ref user not found may be replicated resolutonset 2", "false" },
        { "PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_3", "Principal ref user not found may be replicated resolutonset 3", "false" },
        { "PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED_RESOLUTONSET_4", "Principal ref user not found may be replicated resolutonset 4", "false" },
        { "OBJECT_REF_NOT_FOUND", "Object ref not found", "false" },
        { "SOURCING_CONTEXT_NOT_FOUND", "Sourcing context not found", "false" },
        { "NO_MODIFY_ACCESS_ON_OBJECT", "No modify access on object", "false" },
        { "NO_MODIFY_CONTENT_ACCESS_ON_OBJECT", "No modify content access on object", "false" },
        { "CONTENT_ROLE_TYPE_NOT_FOUND", "Content role type not found", "false" },
        { "NO_MODIFY_IDENTITY_ACCESS_ON_OBJECT", "No modify identity access on object", "false" },
        { "AUTHORING_LANGUAGE_NOT_SPECIFIED", "Authoring language not specified", "false" },
        { "AUTHORING_LANGUAGE_NULL", "Authoring language null", "false" },
        { "AUTHORING_LANGUAGE_INVALID", "Authoring language invalid", "false" },
        { "AUTHORING_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET", "Authoring language not in selectable source language set", "false" },
        { "TDE_LANGUAGE_NOT_SPECIFIED", "Tde language not specified", "false" },
        { "TDE_LANGAUGE_INVALID", "Tde langauge invalid", "false" },
        { "TDE_LANGUAGE_NOT_IN_SELECTABLE_SOURCE_LANGUAGE_SET", "Tde language not in selectable source language set", "false" },
        { "TDE_LANGUAGE_NOT_IN_SELECTABLE_TARGET_LANGUAGE_SET", "Tde language not in selectable target language set", "false" },
        { "TDE_OVERLAPPING_ENTRIES", "Tde overlapping entries", "false" },
        { "TDE_NOT_AUTHORIZED", "Tde not authorized", "false" },
        { "NO_READ_ACCESS_TO_CONTAINER", "No read access to container", "false" },
        { "NO_CREATE_ACCESS_FOR_OBJECT", "No create access for object", "false" },
        { "NO_MODIFY_ACCESS_FOR_OBJECT", "No modify access for object", "false" },
        { "OBJECT_ON_TARGET_HAS_BEEN_UPDATED", "Object on target has been updated", "false" },
        { "PROFILE_NAME_EXISTS_IN_SAME_CONTEXT", "Profile name exists in same context", "false" },
        { "ORGANIZATION_DOES_NOT_EXIST", "Organization does not exist", "false" },
        { "TYPE_DOES_NOT_EXIST", "Type does not exist", "false" },
        { "DOMAIN_DOES_NOT_EXIST", "Domain does not exist", "false" },
        { "CONTAINER_DOES_NOT_EXIST", "Container does not exist", "false" },
        { "ACCESS_CONTROL_RULE_ALREADY_EXISTS", "Access control rule already exists", "false" },
        { "ATTRIBUTE_DOES_NOT_EXIST", "Attribute does not exist", "false" }
    };

    @Override
    protected Object[][] getContents() {
        Object[][] contents = new Object[VALUES.length * 4][];
        for (int i = 0; i < VALUES.length; i++) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("display", VALUES[i][1]);
            contents[3 * i] = new Object[] { VALUES[i][0] + ".display", new LocalizedValues(properties) };
            contents[3 * i + 1] = new Object[] { VALUES[i][0] + ".order", Integer.valueOf(i + 1) };
            contents[3 * i + 2] = new Object[] { VALUES[i][0] + ".defaultValue", Boolean.valueOf(VALUES[i][2]) };
            contents[3 * VALUES.length + i] = new Object[] { VALUES[i][0] + ".selectable", Boolean.TRUE };
        }
        return contents;
    }
}
