package wt.doc;

import wt.content.FormatContentHolder;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.pom.Transaction;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class DocumentFactory {

    public static FormatContentHolder createDocument(String className, DocumentFormData formData) throws WTException {
        Transaction trx = new Transaction();
        try {
            trx.start();
            WTDocument document = newDocument(className);
            String number = value(formData, "Number");
            document.setNumber(number != null ? number : PersistenceHelper.manager.getNextSequence(WTDocumentIDSeq.class));
            document.setName(value(formData, "Name"));
            setAttributes(document, formData);
            Folder folder = folder(value(formData, "Location"));
            WTContainerHelper.setContainer(document, folder.getContainerReference());
            FolderHelper.assignLocation(document, folder);
            String lifeCycle = value(formData, "lifeCycleTemplate");
            if (lifeCycle != null) {
                LifeCycleTemplate template = LifeCycleHelper.service.getLifeCycleTemplate(lifeCycle, folder.getContainerReference());
                if (template == null) {
                    throw new WTException("No life cycle template " + lifeCycle);
                }
                LifeCycleHelper.setLifeCycle(document, template);
            }
            String team = value(formData, "teamTemplateName");
            if (team != null) {
                TeamTemplate template = TeamHelper.service.getTeamTemplate(folder.getContainerReference(), team);
                if (template == null) {
                    throw new WTException("No team template " + team);
                }
                TeamHelper.setTeamTemplate(document, template);
            }
            document = (WTDocument) PersistenceHelper.manager.store(document);
            trx.commit();
            trx = null;
            return document;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    public static FormatContentHolder postCreateDocument(FormatContentHolder document, DocumentFormData formData) throws WTException {
        return (FormatContentHolder) PersistenceHelper.manager.refresh(document);
    }

    public static FormatContentHolder updateDocument(FormatContentHolder document, DocumentFormData formData) throws WTException {
        try {
            setAttributes((WTDocument) document, formData);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return (FormatContentHolder) PersistenceHelper.manager.save(document);
    }

    public static FormatContentHolder postUpdateDocument(FormatContentHolder document, DocumentFormData formData) throws WTException {
        return (FormatContentHolder) PersistenceHelper.manager.refresh(document);
    }

    public static FormatContentHolder checkinDocument(FormatContentHolder document, DocumentFormData formData) throws WTException {
        try {
            return (FormatContentHolder) WorkInProgressHelper.service.checkin((Workable) document, formData.getDocumentAttributes("Comments"));
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    private static WTDocument newDocument(String className) throws WTException {
        if (className == null || className.length() == 0) {
            return WTDocument.newWTDocument();
        }
        try {
            Class documentClass = Class.forName(className);
            if (!WTDocument.class.isAssignableFrom(documentClass)) {
                throw new WTException(className + " is not a document class");
            }
            return (WTDocument) documentClass.getMethod("new" + documentClass.getSimpleName()).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new WTException(e);
        }
    }

    private static void setAttributes(WTDocument document, DocumentFormData formData) throws WTException, WTPropertyVetoException {
        if (value(formData, "Title") != null) {
            document.setTitle(value(formData, "Title"));
        }
        if (value(formData, "Description") != null) {
            document.setDescription(value(formData, "Description"));
        }
        String docType = value(formData, "docType");
        if (docType != null) {
            document.setDocType(DocumentType.toDocumentType(docType));
        } else if (document.getDocType() == null) {
            document.setDocType(DocumentType.getDocumentTypeDefault());
        }
        String department = value(formData, "department");
        if (department != null) {
            document.setDepartment(DepartmentList.toDepartmentList(department));
        } else if (document.getDepartment() == null) {
            document.setDepartment(DepartmentList.getDepartmentListDefault());
        }
    }

    private static Folder folder(String location) throws WTException {
        if (location == null) {
            throw new WTException("No location for the document");
        }
        if (location.startsWith("/")) {
            return FolderHelper.service.getFolder(location);
        }
        return (Folder) new ReferenceFactory().getReference(location).getObject();
    }

    private static String value(DocumentFormData formData, String name) {
        String value = formData.getDocumentAttributes(name);
        return (value == null || value.trim().length() == 0) ? null : value.trim();
    }
}
