package wt.wvs;

public interface VisualizationHelperIfc {

	wt.representation.Representation getRepresentation(wt.fc.Persistable object) throws wt.util.WTException;

	void copyDerivedImage(wt.viewmarkup.DerivedImage derivedImage, wt.representation.Representable target, boolean copyContent,
			boolean copyThumbnails, boolean outOfDate, String name, boolean makeDefault) throws wt.util.WTException;

	boolean getShareRepsAndMarkupsPref(wt.inf.container.WTContainerRef containerRef) throws wt.util.WTException;

	boolean getShareRepsAndMarkupsPref(wt.inf.container.WTContainer container) throws wt.util.WTException;

	String getLifeCycleTemplateNamePref(wt.viewmarkup.MarkUpType markUpType, wt.inf.container.WTContainerRef containerRef)
			throws wt.util.WTException;

	wt.fc.collections.WTValuedMap findEPMDocument(wt.fc.collections.WTCollection parts) throws wt.util.WTException;

	wt.fc.collections.WTCollection findNonActiveDerivedFromRepresentations(wt.fc.collections.WTSet representations)
			throws wt.util.WTException;
}
