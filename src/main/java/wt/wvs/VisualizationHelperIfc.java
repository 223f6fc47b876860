package wt.wvs;

public interface VisualizationHelperIfc {

	wt.representation.Representation getRepresentation(wt.fc.Persistable object) throws wt.util.WTException;

	/**
	 * @return the default representation of each of the objects that has one
	 */
	wt.fc.collections.WTValuedMap getRepresentation(wt.fc.collections.WTCollection objects) throws wt.util.WTException;

	void copyDerivedImage(wt.viewmarkup.DerivedImage derivedImage, wt.representation.Representable target, boolean copyContent,
			boolean copyThumbnails, boolean outOfDate, String name, boolean makeDefault) throws wt.util.WTException;

	boolean getShareRepsAndMarkupsPref(wt.inf.container.WTContainerRef containerRef) throws wt.util.WTException;

	boolean getShareRepsAndMarkupsPref(wt.inf.container.WTContainer container) throws wt.util.WTException;

	String getLifeCycleTemplateNamePref(wt.viewmarkup.MarkUpType markUpType, wt.inf.container.WTContainerRef containerRef)
			throws wt.util.WTException;

	wt.fc.collections.WTValuedMap findEPMDocument(wt.fc.collections.WTCollection parts) throws wt.util.WTException;

	wt.fc.collections.WTCollection findNonActiveDerivedFromRepresentations(wt.fc.collections.WTSet representations)
			throws wt.util.WTException;

	wt.representation.Representable findRepresentable(wt.epm.EPMDocument document) throws wt.util.WTException;

	WVSLoggerHelper.ListContentAssociation[] getEPMDocumentAssociations(wt.epm.EPMDocument document) throws wt.util.WTException;

	wt.fc.collections.WTSet getAssemblyFeatureImpactList(wt.viewmarkup.DerivedImage image, boolean masters, boolean recursive)
			throws wt.util.WTException;

	wt.representation.Representation getRepresentation(wt.representation.Representable representable, String name) throws wt.util.WTException;

	boolean isThumbnailEnabled() throws wt.util.WTException;

	boolean loadRepresentation(String directory, String representableReference, boolean deleteFiles, String name, String description,
			boolean makeDefault, boolean thumbnails, boolean outOfDate) throws wt.util.WTException;

	boolean isLatestConfigSpec(wt.vc.config.PersistableConfigSpec configSpec) throws wt.util.WTException;

	wt.fc.collections.WTKeyedMap saveAsZIPFile(wt.viewmarkup.DerivedImage image, String zipFileName, boolean checkAccess, int compressionLevel,
			boolean includeMarkUps) throws wt.util.WTException;

	wt.representation.Representation postProcessImportedRepresentation(wt.viewmarkup.DerivedImage image,
			wt.representation.RepresentationContributor derivedFrom, boolean latestConfigSpec, boolean isNew, boolean makeDefault, String directory,
			java.util.Map contentFiles) throws wt.util.WTException;
}
