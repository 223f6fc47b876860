package wt.lifecycle.ixb.handlers.forclasses;

import java.util.Enumeration;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.folder.FolderHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.PhaseLink;
import wt.lifecycle.PhaseSuccession;
import wt.lifecycle.PhaseTemplate;
import wt.lifecycle.State;
import wt.lifecycle.Transition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForLifeCycleTemplate extends ClassExporterImporterTemplate
{
	@Override
	protected String getRootTag() {
		return "LifeCycleTemplate";
	}

	@Override
	public String getObjectClassName() {
		return LifeCycleTemplate.class.getName();
	}

	@Override
	protected void exportAttributes(Object object, IxbElement element, Exporter exporter) throws WTException {
		LifeCycleTemplate template = (LifeCycleTemplate) object;
		element.addValue("name", template.getName());
		if (template.getDescription() != null)
			element.addValue("description", template.getDescription());
		element.addValue("supportedClass", template.getSupportedClass());
		element.addValue("enabled", template.isEnabled());
		element.addValue("routing", template.isRouting());
		element.addValue("basic", template.isBasic());
		element.addValue("location", FolderHelper.getLocation(template));
		for (Object each : LifeCycleHelper.service.getPhaseTemplates(template)) {
			PhaseTemplate phase = (PhaseTemplate) each;
			IxbElement phaseElement = element.addElement("PhaseTemplate");
			phaseElement.addValue("name", phase.getName());
			phaseElement.addValue("phaseState", phase.getPhaseState().toString());
			phaseElement.addValue("finalPhase", phase.isFinalPhase());
		}
	}

	@Override
	public Object findAmongExistingObjectsInternal(IxbElement element, Importer importer) throws WTException {
		LifeCycleTemplate template = LifeCycleHelper.service.getLifeCycleTemplate(element.getValue("name"), importer.getTargetContainerRef());
		return (template != null && importer.getTargetContainerRef().equals(template.getContainerReference())) ? template : null;
	}

	@Override
	public Object createObject(IxbElement element, Importer importer) throws WTException {
		try {
			LifeCycleTemplate template = LifeCycleTemplate.newLifeCycleTemplate();
			template.setName(element.getValue("name"));
			template.setDescription(element.getValue("description"));
			template.setSupportedClass(element.getValue("supportedClass"));
			template.setEnabled(Boolean.parseBoolean(element.getValue("enabled")));
			template.setRouting(Boolean.parseBoolean(element.getValue("routing")));
			template.setBasic(Boolean.parseBoolean(element.getValue("basic")));
			template.setContainerReference(importer.getTargetContainerRef());
			FolderHelper.assignLocation(template, element.getValue("location"), importer.getTargetContainerRef());
			return template;
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	@Override
	public Object importObjectAttributesAfterStore(Object object, IxbElement element, Importer importer) throws WTException {
		LifeCycleTemplate template = (LifeCycleTemplate) object;
		if (!isObjectNew(template))
			return template;
		try {
			PhaseTemplate previous = null;
			for (Enumeration phases = element.getElements("PhaseTemplate"); phases.hasMoreElements();) {
				IxbElement phaseElement = (IxbElement) phases.nextElement();
				PhaseTemplate phase = PhaseTemplate.newPhaseTemplate();
				phase.setName(phaseElement.getValue("name"));
				phase.setPhaseState(State.toState(phaseElement.getValue("phaseState")));
				phase.setFinalPhase(Boolean.parseBoolean(phaseElement.getValue("finalPhase")));
				phase = (PhaseTemplate) PersistenceHelper.manager.store(phase);
				PersistenceHelper.manager.store(PhaseLink.newPhaseLink(template, phase));
				if (previous == null) {
					template.setPhaseTemplateId(ObjectReference.newObjectReference(phase));
					PersistenceServerHelper.manager.update(template);
				}
				else {
					PhaseSuccession succession = PhaseSuccession.newPhaseSuccession(previous, phase);
					succession.setName(Transition.NEXT);
					PersistenceHelper.manager.store(succession);
				}
				previous = phase;
			}
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return template;
	}

	@Override
	public int getImportPriority() throws WTException {
		return 42;
	}

	@Override
	public String getObjectDisplayID(IxbElement element, Importer importer) throws WTException {
		return element.getTag() + ": " + element.getValue("name");
	}
}
