/*
 * Copies the structure annotations hanging off an EPMMemberLink into an import/export element tree
 * and back. Export navigates from the link, through its annotatable links, to the annotations and
 * sorts each group by annotation sequence. It writes one tagged child per annotation under an
 * "annotations" element, and for the two matching types it also reads the linked matching-data
 * object. Import reads those children back into new annotations attached to the link, building a
 * matching-data object for addMatching and updateMatching. It then bulk-inserts all annotations,
 * followed by all data objects. Errors on either side are logged and swallowed.
 */
package wt.ixb.epm.handlers.forclasses.attr;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;

import wt.epm.annotation.EPMStructAnnotationAddMatchingData;
import wt.epm.annotation.EPMStructureAnnotation;
import wt.epm.annotation.EPMStructureAnnotationAnnotatableLink;
import wt.epm.annotation.EPMStructureAnnotationDataLink;
import wt.epm.annotation.EPMStructureAnnotationType;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;

@ExportableType(handlerType = "Attribute", className = EPMStructureAnnotation.class, generateCode = false)
@SuppressWarnings("unchecked")
public class ExpImpForEPMStructureAnnotationAttr extends _ExpImpForEPMStructureAnnotationAttr
{
	/**
	 * Orders annotations by ascending annotation sequence. Equal sequences and non-annotation
	 * objects return 0.
	 */
	private static final Comparator ANNOTATION_SEQ_COMPARATOR = new Comparator() {

		public int compare(Object o1, Object o2)
		{
			if ((o1 instanceof EPMStructureAnnotation) && (o2 instanceof EPMStructureAnnotation))
			{
				if (((EPMStructureAnnotation) o1).getAnnotationSeq() < ((EPMStructureAnnotation) o2).getAnnotationSeq())
				{
					return -1;
				}
				else if (((EPMStructureAnnotation) o1).getAnnotationSeq() > ((EPMStructureAnnotation) o2).getAnnotationSeq())
				{
					return 1;
				}
			}
			return 0;
		}
	};

	public ExpImpForEPMStructureAnnotationAttr()
	{
	}

	/**
	 * The object must be an EPMMemberLink. Every exception, including a failed cast, is logged and
	 * swallowed, so a partly written "annotations" element can remain.
	 */
	public void exportAttribute(Object obj, IxbElement ixbElement, Exporter exporter) throws WTException
	{
		try
		{
			EPMMemberLink parent = (EPMMemberLink) obj;
			// Keys are references to the link, and the values are sequence-sorted arrays, so
			// children are written in ascending annotation order.
			WTKeyedMap annMap = getStructureAnnotations(parent);
			for (Iterator anIt = annMap.values().iterator(); anIt.hasNext();)
			{
				EPMStructureAnnotation[] annotations = (EPMStructureAnnotation[]) anIt.next();
				if (annotations != null)
				{
					// Data objects are fetched once per group and keyed by annotation; only the
					// two matching types read from this map.
					WTKeyedMap annDataMap = getStructureAnnotationsData(new WTHashSet(Arrays.asList(annotations)));
					IxbElement annotationsElement = ixbElement.addElement("annotations");

					for (int i = 0; i < annotations.length; i++)
					{
						EPMStructureAnnotation annotation = annotations[i];
						
						EPMStructureAnnotationType type = annotation.getAnnotationType();
						int annoationSeq = annotation.getAnnotationSeq();
						
						
						// Each type is matched by looking up the enumeration value by name and
						// comparing it with equals. The tags written here must stay in step with
						// the tag names that importAttribute tests.
						if (type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("ADD_UNPLACED")))
						{
							annotationsElement.addElement("addUnplaced").addValue("annotationSeq", annoationSeq);
						}
						else if (type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("ADD_PACKAGED")))
						{
							annotationsElement.addElement("addPackaged").addValue("annotationSeq", annoationSeq);
						}
						else if (type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("REMOVE")))
						{
							annotationsElement.addElement("remove").addValue("annotationSeq", annoationSeq);
						}
						else if (type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("SUPPRESS")))
						{
							annotationsElement.addElement("suppress").addValue("annotationSeq", annoationSeq);
						}
						else if (type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("RESUME")))
						{
							annotationsElement.addElement("resume").addValue("annotationSeq", annoationSeq);
						}
						else if (type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("UPDATE_PACKAGED")))
						{
							annotationsElement.addElement("updatePackaged").addValue("annotationSeq", annoationSeq);
						}
						else if (type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("ADD_MATCHING")))
						{
							// The first linked data object supplies the source and target
							// interface values, which are written beside the sequence.
							EPMStructAnnotationAddMatchingData addMatchingData = (EPMStructAnnotationAddMatchingData) ((WTCollection) annDataMap.get(annotation)).persistableIterator().next();
							IxbElement addMatchingElement = annotationsElement.addElement("addMatching");
							addMatchingElement.addValue("annotationSeq", annoationSeq);
							addMatchingElement.addValue("sourceInterface", addMatchingData.getSourceInterface());
							addMatchingElement.addValue("targetInterface", addMatchingData.getTargetInterface());
						}
						else if (type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("REPLACE_AUTOMATIC")))
						{
							// replace annotations are not exported
						}
						else if (type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("REPLACE_BY_FT")))
						{

						}
						else if (type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("REPLACE_BY_INTCHGRP")))
						{

						}
						else if (type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("REPLACE_BY_LAYOUT")))
						{

						}
						else if (type.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("UPDATE_MATCHING")))
						{
							// UPDATE_MATCHING is written the same way as ADD_MATCHING, under its
							// own tag and with the same data class.
							EPMStructAnnotationAddMatchingData addMatchingData = (EPMStructAnnotationAddMatchingData) ((WTCollection) annDataMap.get(annotation)).persistableIterator().next();
							IxbElement addMatchingElement = annotationsElement.addElement("updateMatching");
							addMatchingElement.addValue("annotationSeq", annoationSeq);
							addMatchingElement.addValue("sourceInterface", addMatchingData.getSourceInterface());
							addMatchingElement.addValue("targetInterface", addMatchingData.getTargetInterface());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LogHelper.devExc(e, "Exception in ExpImpForEPMStructureAnnotationAttr, ob=<" + obj + ">");
		}
	}

	public void checkConflictForAttribute(Object obj, IxbElement ixbElement, Importer importer) throws WTException
	{
	}

	/**
	 * Only the first "annotations" child is read, and every element below it becomes one new
	 * annotation. The member link is returned even when an exception occurred.
	 */
	public Object importAttribute(Object obj, IxbElement ixbElement, Importer importer) throws WTException
	{

		EPMMemberLink annotatable =  (EPMMemberLink)obj;
		
		try
		{
			WTHashSet annotations = new WTHashSet();
			WTHashSet anndata = new WTHashSet();

			IxbElement annotationsElement = ixbElement.getElement("annotations");
			if (annotationsElement != null)
			{
				Enumeration elements = annotationsElement.getElements();
				if (elements != null)
				{
					while (elements.hasMoreElements())
					{
						IxbElement singleElement = (IxbElement) elements.nextElement();
						// Every child must carry annotationSeq. If it is missing, parseInt throws,
						// the catch below ends the whole loop, and nothing is inserted, because
						// the inserts come after the loop.
						int annotationSeq = Integer.parseInt(singleElement.getValue("annotationSeq"));
						String tagStr = singleElement.getTag();
						EPMStructureAnnotation annotation = EPMStructureAnnotation.newEPMStructureAnnotation();
						annotation.setAnnotationSeq(annotationSeq);
						// Sequence and link are set before the tag is examined, so every child
						// gets them whatever its tag.
						annotation.setAnnotatable(annotatable);
						if (tagStr.equals("addUnplaced"))
						{
							
							annotation.setAnnotationType(EPMStructureAnnotationType.ADD_UNPLACED);
						}
						else if (tagStr.equals("addPackaged"))
						{
							annotation.setAnnotationType(EPMStructureAnnotationType.ADD_PACKAGED);
						}
						else if (tagStr.equals("remove"))
						{
							annotation.setAnnotationType(EPMStructureAnnotationType.REMOVE);
						}
						else if (tagStr.equals("suppress"))
						{
							annotation.setAnnotationType(EPMStructureAnnotationType.SUPPRESS);
						}
						else if (tagStr.equals("resume"))
						{
							annotation.setAnnotationType(EPMStructureAnnotationType.RESUME);
						}
						else if (tagStr.equals("updatePackaged"))
						{
							annotation.setAnnotationType(EPMStructureAnnotationType.UPDATE_PACKAGED);
						}
						else if (tagStr.equals("addMatching"))
						{
							String sourceInterface = singleElement.getValue("sourceInterface");
							String targetInterface = singleElement.getValue("targetInterface");
							annotation.setAnnotationType(EPMStructureAnnotationType.ADD_MATCHING);
							EPMStructAnnotationAddMatchingData addMatching = EPMStructAnnotationAddMatchingData.newEPMStructAnnotationAddMatchingData();
							addMatching.setSourceInterface(sourceInterface);
							addMatching.setTargetInterface(targetInterface); 
							// The data object is both attached to the annotation and collected
							// separately, because data objects are inserted in their own batch.
							annotation.setData(addMatching);
							anndata.add(addMatching);
						}
						else if (tagStr.equals("replaceAutomatic"))
						{
							
						}
						else if (tagStr.equals("replaceByFT"))
						{
							
						}
						else if (tagStr.equals("replaceByIntChgGroup"))
						{
							
						}
						else if (tagStr.equals("replaceByLayout"))
						{
							
						}
						else if (tagStr.equals("updateMatching"))
						{
							String sourceInterface = singleElement.getValue("sourceInterface");
							String targetInterface = singleElement.getValue("targetInterface");
							annotation.setAnnotationType(EPMStructureAnnotationType.UPDATE_MATCHING);
							EPMStructAnnotationAddMatchingData addMatching = EPMStructAnnotationAddMatchingData.newEPMStructAnnotationAddMatchingData();
							addMatching.setSourceInterface(sourceInterface);
							addMatching.setTargetInterface(targetInterface); 
							
							annotation.setData(addMatching);
							anndata.add(addMatching);
						}
						annotations.add(annotation);
					}
				}
			}

			// Inserts are skipped for empty sets, and annotations are inserted before their data
			// objects.
			if (!annotations.isEmpty())
			{
				PersistenceServerHelper.manager.insert(annotations);
			}
			if (!anndata.isEmpty())
			{
				PersistenceServerHelper.manager.insert(anndata);
			}
		}
		catch (Exception e)
		{
			System.out.println("Exception in importAttribute of ExpImpForEPMStructureAnnotationAttr :");
			e.printStackTrace();
			LogHelper.devExc(e, "Exception in ExpImpForEPMStructureAnnotationAttr, memberLink=<" + annotatable + ">");

		}
		return annotatable;
	}

	/**
	 * Navigation returns, for each link, the annotations on the other side of its annotatable
	 * links. Each collection becomes an array sorted with ANNOTATION_SEQ_COMPARATOR, so sequences
	 * 3, 1, 2 become 1, 2, 3.
	 */
	private WTKeyedMap getStructureAnnotations(EPMMemberLink parent) throws WTException
	{
		WTHashSet parentSet = new WTHashSet();
		parentSet.add(parent);
		WTKeyedMap childMap = (WTKeyedMap) EPMSrvStructureHelper.service.navigate(parentSet, EPMStructureAnnotationAnnotatableLink.class, "annotation", null, new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(), false));
		WTKeyedHashMap annotationMap = new WTKeyedHashMap(childMap.size());
		for (Iterator entIt = childMap.entrySet().iterator(); entIt.hasNext();)
		{
			WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) entIt.next();
			EPMStructureAnnotation[] annotations = (EPMStructureAnnotation[]) ((WTCollection) entry.getValue()).toArray(new EPMStructureAnnotation[1]);
			Arrays.sort(annotations, ANNOTATION_SEQ_COMPARATOR);
			annotationMap.put(entry.getKeyAsReference(), annotations);
		}
		return annotationMap;
	}

	/**
	 * Maps each annotation to the collection of objects on the far side of its data links.
	 */
	private WTKeyedMap getStructureAnnotationsData(WTCollection annotations) throws WTException
	{
		return (WTKeyedMap) EPMSrvStructureHelper.service.navigate(annotations, EPMStructureAnnotationDataLink.class, "data", null, new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(), false));
	}
}
