package wt.epm.navigator.relationship;

import java.util.EnumSet;
import java.util.Set;

import wt.preference.PreferenceHelper;
import wt.util.WTException;

/**
 * Static factory methods for commonly used {@link Relationship relationships}.
 * These relations currently represent the expected configuration of the OOB UI.
 */
public class UIRelationships {
	private static final String OWNER_ONLY = "OWNER_ONLY";
	private static final String OWNER_AND_IMAGES = "OWNER_AND_IMAGES";
	private static final String ALL_MODELS = "ALL_MODELS";
	private static final String CALCULATED_LINK_TYPE = "auto.relate.drawings.to.parts";

	/** Active only CAD->Part associations. */
	public static CADAssociatedParts newActiveAssociatedParts() {
		CADAssociatedParts parts = new CADAssociatedParts();
		parts.setTypes(CADAssociatedParts.Type.ACTIVE);
		// show latest results even if a filter excludes them
		parts.setIgnoreBuildHistoryForLatest(true);
		return parts;
	}

	/**
	 * Non-active CAD->Part associations. Note that calculated build links are
	 * excluded for models and only drawings are shown for calculated content
	 * links when shown.
	 */
	public static CADAssociatedParts newPassiveAssociatedParts() {
		CADAssociatedParts parts = new CADAssociatedParts();
		Set<CADAssociatedParts.Type> types = EnumSet.of(CADAssociatedParts.Type.PASSIVE, CADAssociatedParts.Type.CALCULATED_BUILD);
		// Content links are added only for ALL_MODELS, matching the extra drawings-only filter
		// applied in configureCalculatedLinks.
		if (ALL_MODELS.equals(getCalculatedLinkType())) {
			types.add(CADAssociatedParts.Type.CALCULATED_CONTENT);
		}
		parts.setTypes(types.toArray(new CADAssociatedParts.Type[0]));
		configureCalculatedLinks(parts);
		return parts;
	}

	/**
	 * Active/Passive CAD->CAD associations. Note that calculated build links
	 * are excluded for models and only drawings are shown for calculated
	 * content links when shown.
	 */
	public static AssociatedCADDocs newAssociatedCADDocs() {
		AssociatedCADDocs docs = new AssociatedCADDocs();
		Set<AssociatedCADDocs.Type> types = EnumSet.of(AssociatedCADDocs.Type.ACTIVE, AssociatedCADDocs.Type.PASSIVE,
				AssociatedCADDocs.Type.CALCULATED_BUILD);
		if (ALL_MODELS.equals(getCalculatedLinkType())) {
			types.add(AssociatedCADDocs.Type.CALCULATED_CONTENT);
		}
		docs.setTypes(types.toArray(new AssociatedCADDocs.Type[0]));
		// show latest results even if a filter excludes them
		docs.setIgnoreBuildHistoryForLatest(true);
		configureCalculatedLinks(docs);
		return docs;
	}

	/**
	 * CAD->CAD associations, either active only or non-active. Note that
	 * calculated build links are excluded for models and only drawings are
	 * shown for calculated content links when shown.
	 */
	public static AssociatedCADDocs newAssociatedCADDocs(boolean activeOnly) {
		AssociatedCADDocs docs = new AssociatedCADDocs();
		// Active-only results skip calculated-link configuration because no calculated types are
		// requested.
		if (activeOnly) {
			docs.setTypes(AssociatedCADDocs.Type.ACTIVE);
			// show latest results even if a filter excludes them
			docs.setIgnoreBuildHistoryForLatest(true);
		}
		else {
			// The non-active branch reads the preference twice, here and inside
			// configureCalculatedLinks, so a change between calls can leave types and filters out
			// of step.
			Set<AssociatedCADDocs.Type> types = EnumSet.of(AssociatedCADDocs.Type.PASSIVE, AssociatedCADDocs.Type.CALCULATED_BUILD);
			if (ALL_MODELS.equals(getCalculatedLinkType())) {
				types.add(AssociatedCADDocs.Type.CALCULATED_CONTENT);
			}
			docs.setTypes(types.toArray(new AssociatedCADDocs.Type[0]));
			configureCalculatedLinks(docs);
		}
		return docs;
	}

	/**
	 * Configure calculated associations per preference.
	 */
	private static void configureCalculatedLinks(AssociatedCADDocs docs) {
		final String calculatedLinkType = getCalculatedLinkType();
		// Build links are always restricted to drawings first; OWNER_ONLY or OWNER_AND_IMAGES then
		// add an owner filter on the same type.
		docs.filterByType(AssociatedCADDocs.Type.CALCULATED_BUILD, AssociatedCADDocs.DRAWINGS_ONLY);
		if (ALL_MODELS.equals(calculatedLinkType)) {
			docs.filterByType(AssociatedCADDocs.Type.CALCULATED_CONTENT, AssociatedCADDocs.DRAWINGS_ONLY);
		}
		if (OWNER_ONLY.equals(calculatedLinkType)) {
			docs.filterByType(AssociatedCADDocs.Type.CALCULATED_BUILD, AssociatedCADDocs.OWNERS_ONLY);
		}
		else if (OWNER_AND_IMAGES.equals(calculatedLinkType)) {
			docs.filterByType(AssociatedCADDocs.Type.CALCULATED_BUILD, AssociatedCADDocs.OWNERS_AND_IMAGES);
		}
	}

	/**
	 * Configure calculated associations per preference.
	 */
	private static void configureCalculatedLinks(CADAssociatedParts parts) {
		final String calculatedLinkType = getCalculatedLinkType();
		parts.filterByType(CADAssociatedParts.Type.CALCULATED_BUILD, CADAssociatedParts.DRAWINGS_ONLY);
		if (ALL_MODELS.equals(calculatedLinkType)) {
			parts.filterByType(CADAssociatedParts.Type.CALCULATED_CONTENT, CADAssociatedParts.DRAWINGS_ONLY);
		}
		if (OWNER_ONLY.equals(calculatedLinkType)) {
			parts.filterByType(CADAssociatedParts.Type.CALCULATED_BUILD, CADAssociatedParts.OWNERS_ONLY);
		}
		else if (OWNER_AND_IMAGES.equals(calculatedLinkType)) {
			parts.filterByType(CADAssociatedParts.Type.CALCULATED_BUILD, CADAssociatedParts.OWNERS_AND_IMAGES);
		}
	}

	/**
	 * Get the calculated link preference, returning OWNER_ONLY if preference
	 * cannot be resolved.
	 */
	private static String getCalculatedLinkType() {
		// Default used when the preference lookup throws; a successful lookup returning null
		// yields null, which matches none of the three values below.
		String linkType = OWNER_ONLY;
		try {
			linkType = (String) PreferenceHelper.service.getValue(CALCULATED_LINK_TYPE, "WINDCHILL");
		}
		catch (WTException ignore) {
		}
		return linkType;
	}
}
