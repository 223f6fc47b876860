package wt.clients.team;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.util.Enumeration;
import java.util.ResourceBundle;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.clients.gui.ChangeIdentityDialog;
import wt.clients.project.CProject;
import wt.clients.project.ProjectDefinitionFrame;
import wt.clients.util.RefreshService;
import wt.clients.util.Rename_SaveAsDialog;
import wt.clients.util.TaskDelegate;
import wt.clients.util.TaskDelegateException;
import wt.fc.ModificationNotAllowedException;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.project.ActorRole;
import wt.project.Project;
import wt.project.Role;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTMessage;

/** This class provides implementation of TaskDelegate for TeamTemplate objects.
*/
public class      TeamTemplateTaskDelegate extends TaskDelegate implements wt.clients.project.ProjectTaskDelegate
{
   private static final String RESOURCE = "wt.clients.project.ProjectRB";
   
   /* ========================================================================== */

   private TeamTemplate tempobject = null;

   /**
   This method creates a new project and launches the project definition frame
   used to persist it.

   @exception   TaskDelegateException      Thrown if unable to create the new object.
   */
   
   public void         launchCreateTask()
                     throws wt.clients.util.TaskDelegateException
   {
      try
      {
		   // Without a parent applet, nothing is created or shown.
		   if (parentApplet != null)
		   {
		      CProject proj = new CProject();
	   	   ProjectDefinitionFrame pdf= new ProjectDefinitionFrame(proj);
	   	   pdf.setApplet(parentApplet);
	   	   pdf.setVisible(true);
		   }
      }
      catch (WTException we)
      {
         throw new TaskDelegateException(we);
      }
   }
   
   /**
   The launchUpdateTask method is used to launch the a dialog/frame used to update
   a selected object.

   @exception   ModificationNotAllowedException
                  Thrown if the user does not have the adequate
                  privledges to modify the data repository.
   @exception   ObjectNoLongerExistsException
                  Thrown if the object does not exist.
   @exception   NotAuthorizedException
                  Thrown if the user is not authorized to update the object.
   @exception   TaskDelegateException
                  Thrown if unable to update the object.
   @exception   WTException
                  General Windchill exception.
   */
   
   public void         launchUpdateTask()
                     throws wt.fc.ModificationNotAllowedException,
                              wt.fc.ObjectNoLongerExistsException,
                              wt.access.NotAuthorizedException,
                              wt.clients.util.TaskDelegateException,
                              wt.util.WTException
   {
      try
      {
         if ((parentApplet != null) && (object != null))
         {
            // A missing MODIFY permission is logged as an access event before being thrown, so the
            // denial is recorded even though no frame opens.
            if (AccessControlHelper.manager.hasAccess(object, AccessPermission.MODIFY) == false)
            {
               ResourceBundle resb = ResourceBundle.getBundle(RESOURCE, this.parentApplet.getLocale());
               AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", object, AccessPermission.MODIFY,
                   new WTMessage((resb.getClass()).getName(),"38",null));
               throw new NotAuthorizedException(resb.getString("38"));
            }
         	//convert wt.team.TeamTemplate into wt.clients.project.CProject
         	CProject proj = createProject((TeamTemplate)object);
	            //Open the project definition frame in update mode
	            ProjectDefinitionFrame pdf = new ProjectDefinitionFrame(proj,
	                  TeamTemplateReference.newTeamTemplateReference((TeamTemplate)object));
	            pdf.setUpdateMode(true);            
	            pdf.setApplet(parentApplet);
	            pdf.show();
         }
      }
      catch (WTException we)
      {
         throw new TaskDelegateException(we);
      }
      
   }
   
   /**
   The launchViewTask method is used to launch a dialog/frame which is responsible
   for displaying the properties of the selected object.
   
   @exception   TaskDelegateException
                  Thrown if unable to launch the view entity task.
   */
   
   public void         launchViewTask()
                     throws wt.clients.util.TaskDelegateException
   {
      try
      {
         if ((parentApplet != null) && (object != null))
            super.displayPropertiesPage();
      }
      catch (WTException we)
      {
         throw new TaskDelegateException(we);
      }
   }
   
   public void launchSaveAsTask()
                     throws wt.clients.util.TaskDelegateException
   {
      Object saveas = super.getObject();
      if(saveas != null)
      {
         try
         {
            TeamTemplate tempobj = (TeamTemplate) saveas;
            String oldName = tempobj.getName();
            String oldLocation = tempobj.getLocation();
            Rename_SaveAsDialog saveasdialog = new Rename_SaveAsDialog(
                  getParentFrame(),oldName,false);
            saveasdialog.addFolderBrowser(oldLocation);
            saveasdialog.setVisible(true);
            // A copy is made only when the user confirms; the dialog is disposed in every case.
            try
            {
            if(saveasdialog.isSave())
            {
               String newName = saveasdialog.getNewName();
               String newLocation = saveasdialog.getFolderLocation();
               TeamTemplate tempobject = TeamHelper.service.copyTeamTemplate(tempobj,
               newName,newLocation,true);
               // The refresh announces the new copy, using the copy as both the source and the
               // changed object.
               RefreshService.getRefreshService().
               dispatchRefresh(tempobject, 0, tempobject);
            }
            }
            finally
            {
               saveasdialog.dispose();
            }
         }
         catch (WTException we)
         {
            throw new TaskDelegateException(we);
         }         
      }
   }
   
   public void launchRenameTask() 
                     throws wt.clients.util.TaskDelegateException
   {
      Object rename = super.getObject();
      if (rename != null)
      {
         try
         {
            wt.team.TeamTemplate renameobject = (TeamTemplate) rename;
            // Kept in a field so DialogListener can refresh this template once the rename dialog
            // returns OK.
            tempobject = renameobject;
            ChangeIdentityDialog renameDialog = new ChangeIdentityDialog(getParentFrame(),true);
            renameDialog.setParentApplet(this.getParentApplet());
            renameDialog.setParentFrame(this.getParentFrame());
            renameDialog.setSelectedObject(renameobject);
            renameDialog.setIdentifiedObject ( renameobject );
            renameDialog.addActionListener(new DialogListener());
            renameDialog.setAllowNullName(false);
            renameDialog.show();
         }
         catch (WTException we)
         {
            throw new TaskDelegateException(we);
         }
      }
   }
   
   public void launchDeleteTask() throws WTException
   {
      TeamTemplate template = (TeamTemplate) getObject();
      if (template == null || !confirmAction(WTMessage.getLocalizedMessage(RESOURCE, "27", new Object[] { template.getName() })))
         return;
      PersistenceHelper.manager.delete(template);
      RefreshService.getRefreshService().dispatchRefresh(this, 2, template);
   }

   private CProject createProject(TeamTemplate templ) throws WTException
   {
      CProject  cproj = null;
      Project proj = null;
      try
      {
         proj = Project.newProject();
         Role role;
         WTPrincipal principal;
         WTPrincipalReference pref;
   
         Enumeration en = templ.getRoles().elements();
         while (en.hasMoreElements())
         {
            role = (Role)en.nextElement();
            Enumeration en2 = templ.getPrincipalTarget(role);
      
            //This code will create the Role- if there is no principal.
            if(!en2.hasMoreElements())
               proj.addPrincipal(role,null);
               while (en2.hasMoreElements())
               {
                  pref = (WTPrincipalReference)en2.nextElement();
                  if (pref != null)
                  {
                     principal = (WTPrincipal)pref.getObject();
                     proj.addPrincipal(role,principal);      
                  } 
                  else  
                  { 
                     proj.addPrincipal(role,null);
                  }
               } 
            // Actor roles are copied for every role, whether or not it had principals.
            Enumeration en3 = templ.getActorRoleTarget(role);
            ActorRole ar;
            while (en3.hasMoreElements())
            {
               ar = (ActorRole)en3.nextElement();
               proj.addActorRole(role,ar);
            }
         }
         if(proj != null)
         {
            cproj = new CProject(proj);
            // A vetoed property is only printed, so the project is returned even if it only partly
            // matches the template.
            try
            {
               cproj.setCProjectIdentity( templ.getName() );
               cproj.setDescription(templ.getDescription());
               cproj.setEnabled(templ.isEnabled());
            }
            catch (PropertyVetoException pve)
            {
               // Output to console incase CProject cannot be made identical to TeamTemplate
               pve.printStackTrace();  
            }
         } 
         else
         {
            cproj = new CProject();
         }
      }
      catch (WTException we)
      {
         we.printStackTrace();
         throw we;
      }
      return cproj;
    }

   class DialogListener implements ActionListener
   { 
      public void actionPerformed(final ActionEvent e) 
      {
         String com = e.getActionCommand();
         // Only OK triggers a refresh; any other command leaves the views as they are.
         if(com.equals("OK"))
         {
            RefreshService.getRefreshService().dispatchRefresh(
            this,2,tempobject);
            RefreshService.getRefreshService().dispatchRefresh(
            this,1,((ChangeIdentityDialog) e.getSource()).getIdentifiedObject());
         }
      }
   }
}
