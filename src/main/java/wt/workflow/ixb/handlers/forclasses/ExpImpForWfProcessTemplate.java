package wt.workflow.ixb.handlers.forclasses;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.FolderHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.IterationInfo;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProcessTemplateMaster;
import wt.workflow.definer.WfTemplateObject;

public class ExpImpForWfProcessTemplate extends ClassExporterImporterTemplate
{
	@Override
	protected String getRootTag() {
		return "WfProcessTemplate";
	}

	@Override
	public String getObjectClassName() {
		return WfProcessTemplate.class.getName();
	}

	@Override
	protected void exportAttributes(Object object, IxbElement element, Exporter exporter) throws WTException {
		WfProcessTemplate template = (WfProcessTemplate) object;
		long id = PersistenceHelper.getObjectIdentifier(template).getId();
		element.addValue("id", id);
		element.addValue("name", template.getName());
		if (template.getDescription() != null)
			element.addValue("description", template.getDescription());
		element.addValue("category", template.getCategory().toString());
		element.addValue("enabled", template.isEnabled());
		element.addValue("location", FolderHelper.getLocation(template));
		element.addValue("object", serialized(template));
		for (QueryResult nodes = parts(WfNodeTemplate.class, "parentTemplate.key.id", id); nodes.hasMoreElements();) {
			WfNodeTemplate node = (WfNodeTemplate) nodes.nextElement();
			IxbElement nodeElement = element.addElement("WfNodeTemplate");
			nodeElement.addValue("id", PersistenceHelper.getObjectIdentifier(node).getId());
			nodeElement.addValue("name", node.getName());
			nodeElement.addValue("object", serialized(node));
		}
		for (QueryResult links = parts(NodeTemplateLink.class, "parentTemplate.key.id", id); links.hasMoreElements();)
			exportLink((NodeTemplateLink) links.nextElement(), element.addElement("NodeTemplateLink"));
		for (QueryResult links = parts(ProcessStepTemplateLink.class, "roleAObjectRef.key.id", id); links.hasMoreElements();)
			exportLink((ProcessStepTemplateLink) links.nextElement(), element.addElement("ProcessStepTemplateLink"));
	}

	private static void exportLink(wt.fc.ObjectToObjectLink link, IxbElement element) throws WTException {
		element.addValue("roleA", link.getRoleAObjectRef().getKey().getId());
		element.addValue("roleB", link.getRoleBObjectRef().getKey().getId());
		element.addValue("object", serialized(link));
	}

	private static QueryResult parts(Class partClass, String attribute, long id) throws WTException {
		QuerySpec spec = new QuerySpec(partClass);
		spec.appendWhere(new SearchCondition(partClass, attribute, SearchCondition.EQUAL, Long.valueOf(id)), new int[] { 0 });
		return PersistenceHelper.manager.find(spec);
	}

	private static String serialized(Object object) throws WTException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		catch (IOException e) {
			throw new WTException(e);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	private static Persistable deserialized(IxbElement element) throws WTException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(element.getValue("object"))))) {
			Persistable object = (Persistable) in.readObject();
			PersistenceHelper.makeNonPersistent(object);
			return object;
		}
		catch (IOException | ClassNotFoundException e) {
			throw new WTException(e);
		}
	}

	@Override
	public Object findAmongExistingObjectsInternal(IxbElement element, Importer importer) throws WTException {
		return WfDefinerHelper.service.getProcessDefinition(element.getValue("name"), importer.getTargetContainerRef(), false);
	}

	@Override
	public Object createObject(IxbElement element, Importer importer) throws WTException {
		try {
			WfProcessTemplateMaster master = new WfProcessTemplateMaster();
			master.setName(element.getValue("name"));
			master.setEnabled(Boolean.parseBoolean(element.getValue("enabled")));
			master.setContainerReference(importer.getTargetContainerRef());
			WfProcessTemplate template = (WfProcessTemplate) deserialized(element);
			template.setMaster(master);
			template.setIterationInfo(IterationInfo.newIterationInfo());
			template.setCheckoutInfo(null);
			template.setLock(null);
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
		WfProcessTemplate template = (WfProcessTemplate) object;
		if (!isObjectNew(template))
			return template;
		try {
			Map<String, Persistable> nodes = new HashMap<String, Persistable>();
			nodes.put(element.getValue("id"), template);
			for (Enumeration each = element.getElements("WfNodeTemplate"); each.hasMoreElements();) {
				IxbElement nodeElement = (IxbElement) each.nextElement();
				WfNodeTemplate node = (WfNodeTemplate) deserialized(nodeElement);
				node.setParentTemplate(ObjectReference.newObjectReference(template));
				nodes.put(nodeElement.getValue("id"), PersistenceHelper.manager.store(node));
			}
			for (Enumeration each = element.getElements("NodeTemplateLink"); each.hasMoreElements();) {
				IxbElement linkElement = (IxbElement) each.nextElement();
				NodeTemplateLink link = (NodeTemplateLink) deserialized(linkElement);
				link.setParentTemplate(ObjectReference.newObjectReference(template));
				link.setRoleAObject(nodes.get(linkElement.getValue("roleA")));
				link.setRoleBObject(nodes.get(linkElement.getValue("roleB")));
				PersistenceHelper.manager.store(link);
			}
			for (Enumeration each = element.getElements("ProcessStepTemplateLink"); each.hasMoreElements();) {
				IxbElement linkElement = (IxbElement) each.nextElement();
				ProcessStepTemplateLink link = (ProcessStepTemplateLink) deserialized(linkElement);
				link.setRoleAObject(nodes.get(linkElement.getValue("roleA")));
				link.setRoleBObject(nodes.get(linkElement.getValue("roleB")));
				PersistenceHelper.manager.store(link);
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
