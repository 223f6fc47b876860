package wt.identity;

import wt.util.resource.RBEntry;
import wt.util.resource.RBPseudo;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Defines contextual string values to be included in the identity string of WindChill Identifiers
 */
@RBUUID("wt.identity.identityResource")
public final class identityResource extends WTListResourceBundle
{
    /**
     * Placeholders are positional MessageFormat arguments; the key string "1" and the pattern must
     * stay stable, since callers look entries up by key.
     */
    @RBEntry("{0} - {1}")
    public static final String IDENTITY = "1";

    @RBEntry("{0}")
    public static final String VALUE = "2";

    /**
     * Three arguments; the second is shown in parentheses between the first and a trailing dash
     * part, so callers must pass them in that order.
     */
    @RBEntry("{0} ({1}) - {2}")
    public static final String NUMBERNAME = "3";

    /** Identity suffixed with version and iteration */
    @RBEntry("{0}, {1}")
    public static final String VERSIONED_IDENTIFIER = "4";

    /** Short text to represent Revision */
    @RBEntry("Rev")
    public static final String REVISION_BRIEF = "5";

    /** Full text to represent Revision */
    @RBEntry("Revision")
    public static final String REVISION_FULL = "6";

    /** String to be used for a null revision (one space) */
    @RBEntry(" ")
    @RBPseudo(false)
    public static final String REVISION_NULL = "7";

    /** Prefix (and suffixed with a single space) to identify a revision */
    @RBEntry("{0} {1}")
    public static final String REVISION_IDENTITY = "8";

    /**
     * Used when the number part is absent, so only one argument is rendered.
     */
    @RBEntry("{0}")
    public static final String NUMBERNAME_NUMBER_NULL = "9";

    /**
     * Used when the name part is absent; two arguments joined by a comma.
     */
    @RBEntry("{0}, {1}")
    public static final String NUMBERNAME_NAME_NULL = "10";

    /**
     * Both parts absent: only empty parentheses remain and no arguments are read.
     */
    @RBEntry("()")
    public static final String NUMBERNAME_BOTH_NULL = "11";

    /** Short text to identify a View */
    @RBEntry("View")
    public static final String VIEW = "12";

    /** String to be used for a null view (one space) */
    @RBEntry(" ")
    @RBPseudo(false)
    public static final String VIEW_NULL = "13";

    /**
     * Argument order is reversed in the output: {1} is printed before {0}.
     */
    @RBEntry("{1} {0}")
    public static final String VIEW_IDENTITY = "14";

    @RBEntry("{0} ({1})")
    public static final String REVISION_VIEW_TYPE = "15";

    @RBEntry("{0} ({1})")
    public static final String REVISION_VIEW_IDENTIFIER = "16";

    /**
     * Variant used when no view is present, so only the revision argument is shown.
     */
    @RBEntry("{0}")
    public static final String REVISION_VIEW_IDENTIFIER_NULL_VIEW = "17";

    @RBEntry("{0} {1}")
    public static final String REVISION_VIEW_IDENTITY = "18";

    /** Revision and One-off identification */
    @RBEntry("{0}-{1}")
    public static final String REVISION_PLUS_ONE_OFF_IDENTIFIER = "19";

    /**
     * Used when both the name and the organization id are absent; one argument only.
     */
    @RBEntry("{0}")
    public static final String NUMBERNAME_NAME_ORGID_NULL = "20";

    @RBEntry("{0} - {1}")
    public static final String NUMBERNAME_ORGID_NULL = "21";

    /** This is a place holder to indicate that secured information which cannot be shown */
    @RBEntry("-Secured Information-")
    public static final String SECURED_INFO = "22";

    /**
     * Joins version and iteration with a dot, for example "A" and "3" give "A.3".
     */
    @RBEntry("{0}.{1}")
    public static final String VERSION_PLUS_ITERATION = "23";

    /** String to be used for a null version */
    @RBEntry(" ")
    public static final String VERSION_NULL = "24";

    /** Short text for the version identification */
    @RBEntry("Ver")
    public static final String VERSION_BRIEF = "25";

    /** Version identification */
    @RBEntry("{0} {1}")
    public static final String VERSION_IDENTITY = "26";

    /** Version, supplemental one-off, and iteration identification */
    @RBEntry("{0}-{1}.{2}")
    public static final String VERSION_PLUS_ONE_OFF_PLUS_ITERATION = "27";

    /**
     * Version and one-off joined by a dash, for example "B" and "1" give "B-1".
     */
    @RBEntry("{0}-{1}")
    public static final String VERSION_PLUS_ONE_OFF = "28";

    /** Supplemental one-off and iteration identification */
    @RBEntry("{0}.{1}")
    public static final String ONE_OFF_PLUS_ITERATION = "29";

    /**
     * The second argument is a label followed by a colon before the third value.
     */
    @RBEntry("{0}, {1}: {2}")
    public static final String NUMBERNAME_NAME_NULL_LABELS = "30";

    /** Identity suffixed with version */
    @RBEntry("{0}, Version: {1}")
    public static final String VERSIONED_IDENTIFIER_LABELS = "31";

    @RBEntry("{0} - {1}")
    public static final String VALUE_LABELS = "32";

    /**
     * Same layout as the labelled null-name pattern; kept as its own key so it can be translated
     * separately.
     */
    @RBEntry("{0}, {1}: {2}")
    public static final String NUMBERNAME_NAME_NULL_LABELS_CAGE = "33";

    /**
     * Used when both number and organization id are absent; one argument only.
     */
    @RBEntry("{0}")
    public static final String NUMBERNAME_NUMBER_ORGID_NULL = "34";

    /**
     * Labelled form for a missing number; the label sits between the first and third arguments.
     */
    @RBEntry("{0}, {1}: {2}")
    public static final String NUMBERNAME_NUMBER_NULL_LABELS = "35";

    @RBEntry("{0}, {1}: {2}")
    public static final String NUMBERNAME_NUMBER_NULL_LABELS_CAGE = "36";

    @RBEntry("{0} ({1})")
    public static final String NUMBER_NAME_TYPE = "37";

    /**
     * Neither number nor organization present; only empty parentheses, no arguments.
     */
    @RBEntry("()")
    public static final String NUMBERORG_BOTH_NULL = "38";

    @RBEntry("{0}")
    public static final String NUMBERORG_ORG_NULL = "39";

    @RBEntry("{0}, {1}")
    public static final String NUMBERORG = "40";

    /**
     * Unlike other labelled patterns, there is no space after the colon.
     */
    @RBEntry("{0}, {1}:{2}")
    public static final String NUMBERORG_LABELS = "41";

    @RBEntry("{0}, Revision: {1}")
    public static final String REVISIONED_IDENTIFIER_LABELS = "42";

    /** Group Profile */
    @RBEntry("Profile")
    public static final String GROUP_PROFILE = "43";

    @RBEntry("{0}, {1}")
    public static final String VIEW_VARIATION_IDENTITY = "44";

    /**
     * Three-part form of the view variation identity, comma separated.
     */
    @RBEntry("{0}, {1}, {2}")
    public static final String VIEW_VARIATIONS_IDENTITY = "45";

    @RBEntry("{0}, {1}")
    public static final String NUMBER_NAME = "46";

    @RBEntry("{0}, {1}, {2}")
    public static final String NUMBER_NAME_ORG = "47";

    /**
     * Four arguments; the third is a label joined to the fourth by a colon with no space.
     */
    @RBEntry("{0}, {1}, {2}:{3}")
    public static final String NUMBER_NAME_ORG_LABEL = "48";

}
