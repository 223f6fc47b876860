/*
 * Moves a PDMLinkProduct's configuration between the repository and an import/export XML document
 * whose root element is ProductConfig. On export, exportObject builds the document and
 * exportProductConfig fills it with an empty BaseProductData element, one projectMember element
 * per container-team role, an empty OrgStructure element and one projectPlan element per plan. On
 * import, createObject requires the target container to already be a product and walks the child
 * elements kind by kind, in a fixed order, inside one transaction. Most kinds are passed to
 * importer.importElement, with progress feedback around them. Team members and guest members are
 * added to the container team here, and these steps share state through MethodContext entries.
 */
package wt.pdmlink;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import wt.access.ixb.handlers.forattributes.ExpImpForAdHocAclEntrySetAttr;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.ixb.handlers.netmarkets.NMImportProperties;
import wt.ixb.handlers.netmarkets.NMProjectConstants;
import wt.ixb.handlers.netmarkets.OrgStructureIXHandler;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.handlers.netmarkets.TeamExportHolder;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.pom.Transaction;
import wt.project.Role;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.ix.ProjectPlanIxHandler;
import wt.team.RolePrincipalMap;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Subtype handler associated to PDMLinkProducts
 * for import/export.
 */

@ExportableType(handlerType = "Class", className = wt.pdmlink.PDMLinkProduct.class, generateCode = false, rootTag = "ProductConfig")
public class ProdConfigIxHandler extends _ProdConfigIxHandler

{
   private static final NMProjectConstants.TemplateDocInfo       templDocTags            = new NMProjectConstants.TemplateDocInfo();
   private static final PDMProductConstants.ProductConfigInfo    productTags             = new PDMProductConstants.ProductConfigInfo();
   private static final NMProjectConstants.TypeBasedRuleInfo     tbRuleTags              = new NMProjectConstants.TypeBasedRuleInfo();
   private static final NMProjectConstants.OrgConfigInfo         orgTags                 = new NMProjectConstants.OrgConfigInfo();
   private static final NMProjectConstants.EngineRuleInfo        engineTags = new NMProjectConstants.EngineRuleInfo();
   private static final NMProjectConstants.SeedObjectRuleInfo    seedTags = new NMProjectConstants.SeedObjectRuleInfo();
   private static final PDMProductConstants.ProductTemplateInfo  prdTempl                = new PDMProductConstants.ProductTemplateInfo();
   private static final NMProjectConstants.ProjectEnumTypeInfo   petTags = new NMProjectConstants.ProjectEnumTypeInfo();
   private static final NMProjectConstants.ProjectMemberInfo     memberTags              = new NMProjectConstants.ProjectMemberInfo();
   private static final NMProjectConstants.CollabTemplateInfo    forumTempls             = new NMProjectConstants.CollabTemplateInfo();
   private static final NMProjectConstants.ForumAndNotebookSpecInfo  specTags = new NMProjectConstants.ForumAndNotebookSpecInfo();
   private static final NMProjectConstants.DocTemplateInfo       docTemplTags            = new NMProjectConstants.DocTemplateInfo();
   private static final NMProjectConstants.OrgStructureInfo      accessControlRulesTags  = new NMProjectConstants.OrgStructureInfo();
   private static final NMProjectConstants.IndexPolicyRulesInfo  indexPolicyRulesTags     = new NMProjectConstants.IndexPolicyRulesInfo();
   private static final NMProjectConstants.PreferenceInstanceInfo preferenceTags           = new NMProjectConstants.PreferenceInstanceInfo();

   /**
    * Resource bundle name used both for the WTException messages and for every postFeedback call;
    * the string keys passed alongside it ("9", "20" to "24", "27") select messages in this bundle.
    */
   private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";
   public static final int TYPE_LEVEL = 1;
   public static final int OBJECT_LEVEL = 2;


   /******************************* Export method ****************************************/

   /** 
    *  Gets called for each export object instance of PDMLinkProduct.  
    *  Handler of PDMLinkProduct instances.
    *   
    * @param obj  Object from the Export Package
    * 
    * @param exporter  Exporter utility obj used by export calls.
    * 
    */
   @Override
   public void exportObject( Object obj, Exporter exporter )
      throws WTException
   { 
      // The VERBOSE diagnostics print the product name before and after the export; they cast obj
      // again, so they also assume a PDMLinkProduct.
      if ( NMImportProperties.VERBOSE)
      System.out.println("=> ProdConfigIxHandler.exportObject: " +
                          ((PDMLinkProduct) obj).getName() );

     try
     {
       // A ClassCastException from a non-product object is caught by the handler below and logged,
       // so it is not thrown to the caller.
       PDMLinkProduct config = (PDMLinkProduct) obj;

        // Each product gets its own document, and the root tag matches the rootTag of the
        // annotation and the tag createObject checks on import.
        IxbDocument doc = IxbHelper.newIxbDocument();

       // Export the root element
       
       IxbElement docRoot = doc.createRootElement("ProductConfig");

       // The whole subtree is built first and the document is stored only after that, so a failure
       // part-way through stores nothing for this product.
       exportProductConfig(config, docRoot, exporter);
       // storeDocument runs only if exportProductConfig returned without throwing.
       exporter.storeDocument(doc);
    }

     catch(Exception e)
     {
       // Any failure, WTException included, is logged with the object and swallowed here;
       // exportObject then returns normally and the export of other objects can go on.
       LogHelper.devExc(e, "exportObject: could not export object = <" + obj + ">");
     }
     
     // Printed even when the export failed above, because the catch block does not return.
     if( NMImportProperties.VERBOSE) {
         System.out.println("   ProdConfigIxHandler.exportObject: " + 
                            ((PDMLinkProduct) obj).getName() );
     }
     
  }  //exportObject


   /**
   * Package:  exportProductConfig
   * @param config -PDMLinkProduct object to export
   *        cfgRoot  - Root of subtree package for this instance.
   *        exporter - ixb.IxbExporter tool used to export objects,
   *                   that are subToExport or master, or known secondary
   *                   object types from within the subTree package
   *                   for this PDMLinkProduct instance.
   * 
   *  Peer of exportObject.
   *  Builds the full subtree package of one PDMLinkProduct.
   */
   public void exportProductConfig(PDMLinkProduct config, IxbElement cfgRoot,
               Exporter exporter)
      throws WTException
   {
      // Add the product attributes element

      exportProductBaseInfo( config,
                cfgRoot.addElement( "BaseProductData" ),
                exporter);


      // Export the shared team

      ContainerTeam team = ContainerTeamHelper.service.getContainerTeam( config );

      // add an element for each role defined for the product.

      Iterator members = team.getRoles().iterator();
      // Each role of the team yields exactly one projectMember element, even a role with no
      // principals. On import, importProjectMember still adds such a role to the team and then
      // adds an empty member list.
      while(members.hasNext() )
      {
         Role role = (Role) members.next();
         IxbElement memberElement = cfgRoot.addElement( "projectMember" );

         // The role is written as the element's Role child, which is where importProjectMember
         // reads roleType to find the role again.
         ProjectIXUtils.addRoleElem(memberElement, role);

         // getAllPrincipalsForTarget gives the principals assigned to this role, as
         // WTPrincipalReference objects, as the cast below expects.
         List principals = team.getAllPrincipalsForTarget(role);
         int numPrins = principals.size();

         // Loops by index over the list size, so a role with zero principals writes no reference
         // elements at all.
         for (int x = 0; x < numPrins; x++)
         {
            WTPrincipalReference ref = (WTPrincipalReference) principals.get(x);

            // Each reference is written by the WTPrincipalReference attribute handler under
            // memberElement. The import reads these back as WTPrincipalReference children using
            // the same attribute class.
            IxbHndHelper.exportAttribute (
                ExpImpForWTPrincipalReferenceAttr.class,
                ref, memberElement, exporter );
         } // for x < numPrins
      } // while members
      
      // Add an (empty) org structure element for the product.
      
      cfgRoot.addElement("OrgStructure");
      
      // add the project plan's

      // could be multiple plans for this project

      Enumeration ps = ProductIXUtils.getPlans(config);

      // A product may have zero, one or several plans; each gets its own projectPlan element, in
      // the order the enumeration returns them.
      while (ps.hasMoreElements() )
      {
         ProjectPlan plan = (ProjectPlan) ps.nextElement();

         IxbElement planElem = cfgRoot.addElement("projectPlan");

         // A new ProjectPlanIxHandler is made for each plan and writes into planElem. On import,
         // createObject reads executionInfo/name from each projectPlan element for its feedback.
         new ProjectPlanIxHandler().exportPlan(plan, planElem, exporter);
     }

   } // exportProductConfig()



   /**
    * Package: exportProductBaseInfo
    * @param product -PDMLinkProduct object to export
    *        baseElement  - Root of subtree package for this instance.
    *        exporter - ixb.IxbExporter tool used to export objects,
    *                   that are subToExport or master, or known secondary
    *                   object types from within the subTree package
    *                   for this PDMLinkProduct instance.
    * 
    * Currently exports nothing.
    */


   public static void exportProductBaseInfo( PDMLinkProduct product,
            IxbElement baseElement, Exporter exporter)
      throws WTException
   {
   }


  /****************************** getImportPriority  method *******************************/

   
  /**
   * Package:
   * returns the priority of the Handler.
   */
   @Override
   public int getImportPriority()
      throws WTException
   {
      // The same constant is returned on every call, whatever the element or importer state.
      return 42;
   }

   /**
    * Never matches an existing object.
    */
   @Override
   public Object findAmongExistingObjectsInternal(IxbElement cfgElement, Importer importer)
      throws WTException
   {
      return null;
   }
   
   /******************************  Import Method **************************************/
    
   /*
    * Gets called for each parsed ix root element <ProductConfig>  
    */
    
    @Override
    public Object createObject(IxbElement cfgElement,Importer importer)
      throws WTException
   {
      // Checks that the element passed in is a ProductConfig root before anything is read from it.
      ProjectIXUtils.checkTag( cfgElement, "ProductConfig" );

      // The product is not created here: it is the container the importer targets, so the import
      // always updates an existing product.
      PDMLinkProduct plm_component  = (PDMLinkProduct) importer.getTargetContainerRef().getContainer();

      // the target container must already exist

      if( plm_component == null) {
         // Raised before the transaction starts, so nothing needs to be rolled back.
         throw new WTException( _rb, "9", null );
      }

      // SubTree package start transaction 
                                 
      Transaction transactionTag = new Transaction();
      try
      {
         // Every import step from here to commit runs in this one transaction. If any step throws,
         // the finally block rolls back all of them, not just the failing kind.
         transactionTag.start();
         
         // *************** Import the Product Attributes (if any)
                                   
         IxbElement baseElem = 
                   cfgElement.getElement("BaseProductData");
         // Base data is optional. When present, the product returned by importBaseProductInfo
         // replaces plm_component, and this is the object the ad hoc ACL entries are later
         // imported onto.
         if( baseElem != null )
            plm_component = 
               ProductIXUtils.importBaseProductInfo( plm_component, 
                                                     baseElem, importer );

         //Import the Shared team for the project.
         importSharedTeam( cfgElement, importer );
         

         // ************** Import the Product Team Members (if any)

         Enumeration memEnum = cfgElement.getElements("projectMember");

         // Set to false after the opening feedback for the first member that has a role, so key
         // "20" is posted once and key "21" only when at least one member was processed.
         boolean firstTime = true;
         // Starts as an empty array. Each feedback block below fills it with the element kind, and
         // for per-item messages a label, then sets it back to empty.
         Object[] secondaryDesc = new Vector().toArray();

         // A null enumeration and an empty one both skip the member section without any feedback.
         if(memEnum != null)
         {
            while(memEnum.hasMoreElements())
            {
               IxbElement member = (IxbElement) memEnum.nextElement();

               // get <role> type, if any
               IxbElement roleElem = member.getElement("Role");
               String roleName = null;
               // A member with no Role child, or a Role without a roleType attribute, leaves
               // roleName null and is skipped silently, with no feedback and no import.
               if (roleElem != null)
                  roleName = roleElem.getAttribute("roleType");

               if (roleName != null) {
                  // Example: for three projectMember elements where the second lacks a Role, "20"
                  // is posted once, "22"/"23" are posted for the first and third, and "21" is
                  // posted after the loop.
                  if ( firstTime ) {
                     secondaryDesc = new Object[] {"projectMember"};
                     ProjectIXUtils.postFeedback(importer, _rb,
                        "20", secondaryDesc, 1);
                     secondaryDesc = new Vector().toArray();
                     firstTime = false;
                  }
                  // The role type labels the per-member messages, which are posted at level 2
                  // under the level-1 section messages.
                  secondaryDesc = new Object[] {"projectMember", roleName };

                  ProjectIXUtils.postFeedback(importer, _rb, "22", secondaryDesc, 2);

                  // Adds the role and its principals to the container team. If updating the team
                  // is not allowed, it returns without changes, but "23" is still posted
                  // afterwards.
                  this.importProjectMember(member, importer);

                  ProjectIXUtils.postFeedback(importer, _rb, "23", secondaryDesc, 2);
                  secondaryDesc = new Vector().toArray();
               }
            }

            // Closes the section only if it was opened, so sections without a single valid member
            // post neither "20" nor "21".
            if( firstTime == false  ) {
               secondaryDesc = new Object[] {"projectMember"};
               ProjectIXUtils.postFeedback(importer, _rb, "21",
                                           secondaryDesc, 1);
            }
         }

         // ********** Import exported Role to MemberMap info

         IxbElement exportRoleMemMap = cfgElement.getElement(
                        "ExportedRoleMemberMap");
         // The role-to-member map element, if present, goes to whichever handler the importer
         // dispatches it to, after the members have been added above.
         if(exportRoleMemMap != null)
            importer.importElement(exportRoleMemMap);


         // Import exported Guest Members info

         IxbElement exportGuestMembersElem = cfgElement.getElement(
                        "ExportedGuestMembers");
         // The EXTENDABLE_CONTAINER flag is put into the current MethodContext before the guests
         // are added, so it stays visible to later calls in the same context. importGuestMembers
         // sets it again itself.
         if(exportGuestMembersElem != null){
            MethodContext.getContext().put(WTContainerHelper.EXTENDABLE_CONTAINER, true);
            importGuestMembers(exportGuestMembersElem, importer);
         }

         // ********** Import exported Template Filtering info

         IxbElement exportTemplateFiltering = cfgElement.getElement(
                                        "ExportedTemplateFiltering");
          
         // Like the other optional single elements, this is imported only when present, with no
         // feedback.
         if(exportTemplateFiltering != null)
            importer.importElement(exportTemplateFiltering);

         // **********  Import the Organization Structure
         IxbElement orgstruct = cfgElement.getElement("OrgStructure");
         
         if(orgstruct != null) {
            
            // The three parts of the org structure are imported from the same element in this
            // order: domains, then groups, then folders. An export from this class writes this
            // element empty.
            OrgStructureIXHandler.importDomainStructure(orgstruct, importer);
            OrgStructureIXHandler.importOrgGroups(orgstruct, importer);
            OrgStructureIXHandler.importFolderStructure(orgstruct, importer);
          }
         
        // **********  Import the ACL Rules
    
        boolean first = true;
        // Here the opening "20" depends on hasMoreElements, so an empty ACLRule list posts no
        // section messages at all.
        Enumeration eNum = cfgElement.getElements("ACLRule");
        
        if(eNum != null) {
           if(eNum.hasMoreElements()) {
              secondaryDesc = new Object[] {"ACLRule"};
              ProjectIXUtils.postFeedback( importer, 
                         _rb, "20", secondaryDesc, 1 );
              secondaryDesc = new Vector().toArray();
             
              while(eNum.hasMoreElements()) {
                
                 IxbElement aclRule = (IxbElement) eNum.nextElement();
                 
                 secondaryDesc = new Object[] {"ACLRule", 
                                               aclRule.getValue(aclRule.toString())};
                 ProjectIXUtils.postFeedback( importer, 
                                 _rb, "22", secondaryDesc, 2);
                     
                 importer.importElement(aclRule);

                 ProjectIXUtils.postFeedback( importer, 
                                 _rb, "23", secondaryDesc, 2);
                 secondaryDesc = new Vector().toArray();
                 
              }
              secondaryDesc = new Object[] {"ACLRule"};
              ProjectIXUtils.postFeedback(importer, _rb, "21",
                                          secondaryDesc, 1);
           }
        }                              
          
        first = true;
        // The same enumeration variable is reused for each kind. AccessControlRule elements are
        // labelled by their persistedType value in the per-item feedback.
        eNum = cfgElement.getElements("AccessControlRule");
        
         if(eNum != null) {
         
            if(eNum.hasMoreElements()) {
                
               secondaryDesc = new Object[] {"AccessControlRule"};
               ProjectIXUtils.postFeedback(importer, _rb, "20", 
                                           secondaryDesc, 1);
                        
               secondaryDesc = new Vector().toArray();
               
               while(eNum.hasMoreElements()) {
                  
                  IxbElement aclRule = (IxbElement) eNum.nextElement();
                  secondaryDesc = new Object[] {"AccessControlRule", 
                                                aclRule.getValue("persistedType")};
                  ProjectIXUtils.postFeedback(importer, _rb, "22", 
                                              secondaryDesc, 2);
                        
                  importer.importElement(aclRule);

                  ProjectIXUtils.postFeedback(importer, _rb, "23", 
                                              secondaryDesc, 2);
               }
               secondaryDesc = new Object[] {"AccessControlRule"};
               ProjectIXUtils.postFeedback(importer, _rb, "21", secondaryDesc, 1);
            }
         } 
         
         // **********  Import the Index Policy Rules

         first = true;
         
         // Index policy rules follow the same pattern: "20" once if any exist, "22"/"23" around
         // each importElement call, then "21".
         eNum = cfgElement.getElements("IndexPolicyRule");
         
         if(eNum != null) {
            if(eNum.hasMoreElements()) {
               secondaryDesc = new Object[] {"IndexPolicyRule"};
               ProjectIXUtils.postFeedback(importer, _rb, "20", secondaryDesc, 1);
               secondaryDesc = new Vector().toArray();
               
               while(eNum.hasMoreElements()) {
                      
                 IxbElement policyRuleElement = (IxbElement) eNum.nextElement();
                 secondaryDesc = new Object[] {"IndexPolicyRule",
                                               policyRuleElement.getValue(policyRuleElement.toString())};
                 ProjectIXUtils.postFeedback(importer, _rb, "22", secondaryDesc, 2);
                                                        
                 importer.importElement(policyRuleElement);
                 ProjectIXUtils.postFeedback(importer, _rb ,"23", secondaryDesc, 2);
                 secondaryDesc = new Vector().toArray();
               }

               secondaryDesc = new Object[] {"IndexPolicyRule"};
               ProjectIXUtils.postFeedback(importer, _rb, "21", secondaryDesc, 1);
            }
         }          
          
        // *********** Import NmLoader elements
            
         first = true;
         // NmLoader elements get only the section-level messages, with no per-item "22"/"23".
         eNum = cfgElement.getElements("NmLoader");
         
         if(eNum != null) {
            while(eNum.hasMoreElements()) {
               IxbElement ldr = (IxbElement)eNum.nextElement();
               if(first) {
                  // The section label is the localized text of message "24" from the same bundle
                  // rather than the tag name. The same array is reused for the closing "21" below
                  // before being cleared.
                  secondaryDesc = new Object[] {new WTMessage(_rb, "24", null).getLocalizedMessage()};
                  ProjectIXUtils.postFeedback(importer, _rb, "20", secondaryDesc, 1);
                  first = false;
               }       
                    

               importer.importElement(ldr);
            }

            // first is false only if at least one NmLoader element was seen, so the closing
            // message pairs with the opening one.
            if(first == false){
               ProjectIXUtils.postFeedback( importer, _rb, 
                    "21", secondaryDesc, 1 );
               secondaryDesc = new Vector().toArray();
            }
         }

         // ********** Import Type Based Rule
         
         first = true;
         // The opening feedback is posted inside the loop on the first pass, so zero TypeBasedRule
         // elements post nothing.
         eNum = cfgElement.getElements("TypeBasedRule");
         
         if(eNum != null) {
            while(eNum.hasMoreElements()) {
               if(first) {
                  secondaryDesc = new Object[] {"TypeBasedRule"};
                  ProjectIXUtils.postFeedback(importer, _rb,
                  "20", secondaryDesc, 1);
                  secondaryDesc = new Vector().toArray();
                  first = false;
               }

               IxbElement ldr = (IxbElement)eNum.nextElement();
               
               // Each type-based rule is labelled by its className value.
               secondaryDesc = new Object[] {"TypeBasedRule", ldr.getValue("className")};
               ProjectIXUtils.postFeedback(importer, _rb, "22",
                                           secondaryDesc, 2);
               importer.importElement(ldr);
               ProjectIXUtils.postFeedback(importer, _rb, "23",
                                            secondaryDesc, 2);
               secondaryDesc = new Vector().toArray();
            }
            if(!first){
               secondaryDesc = new Object[] {"TypeBasedRule"};
               ProjectIXUtils.postFeedback(importer, _rb, "21",secondaryDesc, 1);
               secondaryDesc = new Vector().toArray();
                                                         
            }

       }
                                   
       // ********* Import Seed Object Rule Set
                            
       first = true;
       // Seed object rule sets are imported whole, as the SeedObjectRuleSet element; only the
       // feedback label is taken from inside it.
       eNum = cfgElement.getElements("SeedObjectRuleSet");
       if(eNum != null) {
          while(eNum.hasMoreElements()) {
             
             if(first) {
                secondaryDesc = new Object[] {"SeedObjectRuleSet"};
                ProjectIXUtils.postFeedback(importer, _rb,"20", secondaryDesc, 1);
                secondaryDesc = new Vector().toArray();
                first = false;
             }
             
             IxbElement set = (IxbElement)eNum.nextElement();
             // Expects each set to contain an InstanceBasedRule child with an EngineRule child;
             // the engine rule's ruleName labels the "22"/"23" messages.
             IxbElement rule = set.getElement("InstanceBasedRule");
             IxbElement eng = rule.getElement("EngineRule");

             secondaryDesc = new Object[] {"SeedObjectRuleSet", 
                                               eng.getValue("ruleName")};
             ProjectIXUtils.postFeedback(importer, _rb, "22",
                                             secondaryDesc, 2);
             // The full set element, not the inner rule, goes to importElement.
             importer.importElement(set);
             ProjectIXUtils.postFeedback( importer, _rb,
                                     "23",
                                     secondaryDesc,
                                     2 );
             secondaryDesc = new Vector().toArray();
          }
          if(!first){
             secondaryDesc = new Object[] {"SeedObjectRuleSet"};
             ProjectIXUtils.postFeedback(importer, _rb,
                                            "21",secondaryDesc , 1);
             secondaryDesc = new Vector().toArray();
          }
       }

       // ********* Import Create From Rule 

       first = true;
       secondaryDesc = new Vector().toArray();
       // Create-from rules get only the section messages; each element is printed when VERBOSE is
       // on and then imported.
       eNum = cfgElement.getElements( "createFromRule" );
       if(eNum != null) {
          while(eNum.hasMoreElements()) {
             if(first) {
                secondaryDesc = new Object[] {"createFromRule"};
                ProjectIXUtils.postFeedback(importer, _rb,"20",
                           secondaryDesc, 1);
                secondaryDesc = new Vector().toArray();
                first = false;
             }
                    
             IxbElement addLdr = (IxbElement)eNum.nextElement();
             if ( NMImportProperties.VERBOSE)
                System.out.println( "Create from rule: " + addLdr);

             // Imported one at a time in document order, so later rules are imported after earlier
             // ones.
             importer.importElement(addLdr);  
          }
          if(!first){
             secondaryDesc = new Object[] {"createFromRule"};
             ProjectIXUtils.postFeedback(importer, _rb, "21",
                                               secondaryDesc, 1);
             secondaryDesc = new Vector().toArray();
           }
       }

       // ********* Import Product Structure Model

       first = true;
       // Product structure elements are imported with section-level feedback only; the label array
       // is built inline, so secondaryDesc is left as it was.
       eNum = cfgElement.getElements( "ProductStructure" );
       if(eNum != null) {
          while(eNum.hasMoreElements()) {
             
             IxbElement eleProdStruc = (IxbElement)eNum.nextElement();
             if(first) {
                ProjectIXUtils.postFeedback( importer, _rb,
                                             "20",
                                             new Object[] {"ProductStructure"},
                                             1);
                first = false;
             }
             importer.importElement(eleProdStruc);
          }

          if(!first){
             ProjectIXUtils.postFeedback(importer, _rb,
                                         "21",
                                         new Object[] {"ProductStructure"},
                                         1 );
          }                        
            
       }

       // *********** Import Preference Instances

       first = true;
       // Preference instances follow the same inline-label pattern: "20" before the first, "21"
       // after the last, nothing when there are none.
       eNum = cfgElement.getElements("PreferenceInstance");
       if (eNum != null) {
          while ( eNum.hasMoreElements() ) {
             IxbElement prefXml = (IxbElement)eNum.nextElement();
             if ( first ) {
                ProjectIXUtils.postFeedback( importer, _rb,
                                             "20",
                                             new Object[] {"PreferenceInstance"},
                                             1);
                first = false;
             }
             importer.importElement(prefXml);
          }
          if (!first) {
             ProjectIXUtils.postFeedback( importer, _rb,
                                          "21",
                                          new Object[] {"PreferenceInstance"},
                                          1);
          }
       }

       // ***********  Import Document Template

       first = true;
       // Document templates are imported before the template documents below.
       eNum = cfgElement.getElements("DocumentTemplate");
       if (eNum != null) {
          while(eNum.hasMoreElements()) {
             IxbElement docTemplElem = (IxbElement)eNum.nextElement();
             if (first) {
                ProjectIXUtils.postFeedback(importer, _rb,"20",
                                            new Object[] {"DocumentTemplate"},
                                            1);
                first = false;
             }
             importer.importElement(docTemplElem);
          }
          if (!first) {
             ProjectIXUtils.postFeedback(importer, _rb,"21",
             new Object[] {"DocumentTemplate"},
             1);
          }
       }
        
        
       // *********** Import Template Document Attrs  

       first = true;
       // Template documents are handled like the templates above: one importElement call each,
       // with no per-item feedback.
       eNum = cfgElement.getElements( "TemplateDocument" );
       IxbElement tmpldoc;
       if(eNum != null) {
          while(eNum.hasMoreElements()) {
             tmpldoc = (IxbElement)eNum.nextElement();
             if(first) {
                ProjectIXUtils.postFeedback( importer, _rb,
                                             "20",
                                             new Object[] {"TemplateDocument"},
                                             1);
                first = false;
             }
             importer.importElement(tmpldoc);
          }
          if(!first){
             ProjectIXUtils.postFeedback(importer, _rb,
                                         "21",
                                         new Object[] {"TemplateDocument"},
                                         1 );
          }                              
       }

       // ********* Import Project Plans 

       first = true;
       // Plans are imported after the rules and templates above, in document order, with per-plan
       // "22"/"23" feedback.
       eNum = cfgElement.getElements( "projectPlan" );
       if(eNum != null) {
          while(eNum.hasMoreElements()) {
             
             IxbElement planElement = (IxbElement)eNum.nextElement();
             if(first) {
                secondaryDesc = new Object[] {"projectPlan"};
                ProjectIXUtils.postFeedback(importer, _rb,"20",
                                   secondaryDesc, 1);
                first = false;
             }
             secondaryDesc = new Vector().toArray();
             // The per-plan label is the name value of the plan's executionInfo child, which the
             // plan export under exportProductConfig is expected to provide.
             secondaryDesc = new Object[] {"projectPlan", 
                                              planElement.getElement("executionInfo").getValue("name")};
             ProjectIXUtils.postFeedback( importer, _rb, "22",
                                             secondaryDesc, 2);
             importer.importElement(planElement);
                                    
             ProjectIXUtils.postFeedback( importer, _rb, "23",
                             secondaryDesc, 2);
             secondaryDesc = new Vector().toArray();
       }
          if(!first){
             ProjectIXUtils.postFeedback(importer, _rb,
                                          "21",
                                          new Object[] {"projectPlan"},
                                          1);
          }                              
       }

       // ********* Import Project Enum Types

       first = true;
       // Project enum types are labelled by their typeName value in the per-item feedback.
       eNum = cfgElement.getElements( "ProjectEnumType" );
       if(eNum != null) {
           if(first) {
              secondaryDesc = new Object[] {"ProjectEnumType"};
              ProjectIXUtils.postFeedback(importer, _rb,
                          "20", secondaryDesc, 1);
              secondaryDesc = new Vector().toArray();
              first = false;
           }
           while(eNum.hasMoreElements()) {
             IxbElement eno = (IxbElement)eNum.nextElement();
             secondaryDesc = new Object[] {"ProjectEnumType",
                                               eno.getValue("typeName")};
             ProjectIXUtils.postFeedback(importer, _rb, "22",
                                           secondaryDesc, 2);
         
             importer.importElement(eno);

             ProjectIXUtils.postFeedback( importer, _rb, "23",
                                      secondaryDesc, 2 );
             secondaryDesc = new Vector().toArray();
         }
       
          if(!first){
             ProjectIXUtils.postFeedback(importer, _rb,
                                         "21",
                                         new Object[] {"ProjectEnumType"},
                                         1);
          }                              
       }
           
       // ***************** Import Discussion Forum Template
       
       first = true;
       // Discussion forum templates post "20" only when at least one exists, and each is labelled
       // by its name value.
       eNum = cfgElement.getElements( "DiscussionForumTemplate" ); 
       if(eNum != null) {
           
          if(eNum.hasMoreElements()) {
              secondaryDesc = new Object[] {"DiscussionForumTemplate"};
              ProjectIXUtils.postFeedback(importer, _rb,"20",
                              secondaryDesc, 1);
              secondaryDesc = new Vector().toArray();
              first = false;
          }    
       
          while(eNum.hasMoreElements()) {
             IxbElement eno = (IxbElement)eNum.nextElement();
             secondaryDesc = new Object[] {"DiscussionForumTemplate", 
                                  eno.getValue("name")};
             ProjectIXUtils.postFeedback( importer, _rb, "22",
                                              secondaryDesc, 2);
             importer.importElement(eno);
             ProjectIXUtils.postFeedback( importer, _rb, "23",
                                              secondaryDesc, 2 );
          }

          if(!first){
             ProjectIXUtils.postFeedback(importer, _rb,
                                          "21",
                                          new Object[] {"DiscussionForumTemplate"},
                                          1);
          }
       }
                                     
        // Import Notebook Template
            
        IxbElement noteBookTempElem = cfgElement.getElement( "NotebookTemplate" );
        // Notebook template, forum spec and notebook spec each occur at most once; getElement
        // takes a single child, and each gets only "22"/"23" at level 2 with no section messages.
        if (noteBookTempElem != null) {
           secondaryDesc = new Object[] {"NotebookTemplate", 
                                                noteBookTempElem.getValue("templateName")}; 

           ProjectIXUtils.postFeedback( importer, _rb, "22",
                                            secondaryDesc, 2);
           
           importer.importElement(noteBookTempElem);

           ProjectIXUtils.postFeedback( importer, _rb, "23",
                                        secondaryDesc, 2 );
      
        }

        // Import Forum Spec

        IxbElement forumSpecElem = cfgElement.getElement( "ForumSpec" );
        // The forum spec label is the templateName value of the element.
        if ( forumSpecElem != null) {
            
           secondaryDesc = new Object[] {"name", 
                                                forumSpecElem.getValue("templateName")};
                    
           ProjectIXUtils.postFeedback( importer, _rb, "22",
                                          secondaryDesc, 2);
            
           importer.importElement(forumSpecElem);

           ProjectIXUtils.postFeedback( importer, _rb, "23",
                                        secondaryDesc, 2 );
    
        }
     
        // Import Notebook Spec

        IxbElement notebookSpecElem = cfgElement.getElement( "NotebookSpec" );
        // The notebook spec is imported last among the collaboration elements, just before the ad
        // hoc ACL entries.
        if ( notebookSpecElem != null ) {
           secondaryDesc = new Object[] {"NotebookSpec", 
                                                notebookSpecElem.getValue("templateName")};
           ProjectIXUtils.postFeedback( importer, _rb, "22",
                                        secondaryDesc, 2);
            
           importer.importElement( notebookSpecElem );

           ProjectIXUtils.postFeedback( importer, _rb, "23",
                                        secondaryDesc, 2 );
        }

        
        // *************** Import the ad hoc ACL entries last, after the rest of the branch.

        IxbHndHelper.importAttribute( ExpImpForAdHocAclEntrySetAttr.class, plm_component, cfgElement, importer  );

        // A final level-1 message with no arguments, posted after every section and before the
        // commit.
        ProjectIXUtils.postFeedback( importer, _rb, "27", null, 1 );

        // SubProjectTree Completed                      
        transactionTag.commit();
        // Clearing the reference after commit is what stops the finally block from rolling back a
        // transaction that succeeded.
        transactionTag = null;

      // No object is returned; the result of the import is the changes made to the existing target
      // product.
      return null;
    
    }
      finally {                        
         // Rolls back when any import step throws; after a successful commit the reference is
         // cleared, so the committed data is kept.
         if (transactionTag != null) transactionTag.rollback();  
      }
    }


   /**
    * Imports one <projectMember> element: adds its role to the container team
    * and the referenced principals as members of that role.
    */
   private void importProjectMember(IxbElement memberElem, Importer importer)
      throws WTException
   {
      // Looks up the target product the same way as createObject; it is null-checked again because
      // this method can run on its own path.
      PDMLinkProduct product = (PDMLinkProduct) importer.getTargetContainerRef().getReferencedContainer();

      if (product == null) {
         throw new WTException( _rb, "9", null );
      }

      // When ProjectIXUtils.canUpdateTeam refuses, the member is skipped without an error, and the
      // shared roles holder is not touched.
      if (!ProjectIXUtils.canUpdateTeam(importer)) {
         return;
      }

      if ( NMImportProperties.VERBOSE )
         System.out.println("=> importProjectMember");

      // roles created within the current transaction
      TeamExportHolder createdHolder = (TeamExportHolder) MethodContext.getContext().get("TRANSACTION_CREATED_ROLES");
      // The holder is shared through MethodContext under TRANSACTION_CREATED_ROLES, so roles and
      // members recorded for one projectMember element are still there for the next element in the
      // same context.
      if (createdHolder == null) {
         createdHolder = new TeamExportHolder();
      }

      try
      {
         // Tag checking happens inside the try, so a wrong tag still reaches the finally block
         // that writes the holder back.
         ProjectIXUtils.checkTag(memberElem, "projectMember");

         // The modifySharedTeam flag from the importer is passed to getContainerTeam; if no team
         // comes back, the member is dropped.
         ContainerTeam team = ContainerTeamHelper.service.getContainerTeam(product,
                    ProjectIXUtils.modifySharedTeam(importer));
         if (team == null) {
            return;
         }

         // current role/member state of the team
         TeamExportHolder teamHolder = new TeamExportHolder();
         // Collects every role-principal map of the team into teamHolder, so the checks below
         // compare against the team as it is before this element is applied.
         Enumeration maps = ContainerTeamHelper.service.findRolePrincipalMap(null, null, team);
         while (maps.hasMoreElements()) {
            teamHolder.addRoleMemberMap((RolePrincipalMap) maps.nextElement());
         }

         IxbElement roleElem = memberElem.getElement("Role");
         Role role = null;
         if (roleElem != null) {
            // The role is resolved against the product; the result is null when the element does
            // not name a role usable here.
            role = ProjectIXUtils.getRole(roleElem, product);
            if ( NMImportProperties.VERBOSE )
               System.out.println("   role = " + role);
         }

         // A member without a valid role is skipped, because principals need a role to be added
         // to.
         if (role == null) {
            if ( NMImportProperties.VERBOSE )
               System.out.println(" No role or invalid role specified, principals cannot be added to empty role hence returning doing nothing ");
            return;
         }

         if ( NMImportProperties.VERBOSE )
            System.out.println("   adding role: " + role.toString());

         // A role new to the team is added with no principal and recorded in both holders. A role
         // already present is not added twice.
         if (!teamHolder.hasRole(role)) {
            team.addPrincipal(role, null);
            teamHolder.addRole(role);
            createdHolder.addRole(role);
         }
         // The team is saved after any role addition, and the saved instance replaces team before
         // members are added to it.
         team = (ContainerTeam) PersistenceHelper.manager.save(team);

         // Each WTPrincipalReference child is resolved with the same attribute handler that
         // exportProductConfig used to write it.
         Enumeration refElems = memberElem.getElements("WTPrincipalReference");
         if ( NMImportProperties.VERBOSE )
            System.out.println("   WTPrincipalReference, has elements = " + refElems.hasMoreElements());

         List principals = new ArrayList();
         List principalRefs = new ArrayList();
         while (refElems.hasMoreElements()) {
            IxbElement refElem = (IxbElement) refElems.nextElement();
            // The attribute is imported with a null target, so it only resolves a reference and
            // does not attach it to any object.
            WTPrincipalReference ref = (WTPrincipalReference) IxbHndHelper.importAttribute(
                      ExpImpForWTPrincipalReferenceAttr.class, null, refElem, importer);
            // An unknown principal is reported on standard output whether or not VERBOSE is on,
            // and is skipped rather than failing the import.
            if (ref == null) {
               System.out.println("principal \"" + refElem.getValue("name") + "\" does not exist!");
               continue;
            }
            WTPrincipal principal = ref.getPrincipal();
            if ( NMImportProperties.VERBOSE )
               System.out.println("   adding roleMember map entry: principal = " + principal.getName()
                                  + ", role = " + role.toString());
            // Principals already mapped to this role in the team are skipped, so running the same
            // element again adds no duplicate members.
            if (teamHolder.roleHasMember(role, ref)) {
               continue;
            }
            principals.add(principal);
            principalRefs.add(ref);
         }

         // All new principals of this role are added in one call; with an empty list, for a
         // role-only member, only the role addition above has an effect.
         ContainerTeamHelper.service.addMembers(team, role, principals);
         teamHolder.addMembersToRole(role, principalRefs);
         createdHolder.addMembersToRole(role, principalRefs);
      }
      finally {
         // The holder is written back whether the method returns normally, returns early or
         // throws. A holder created above is stored even when nothing was added to it.
         MethodContext.getContext().put("TRANSACTION_CREATED_ROLES", createdHolder);
      }
   }


   /**
    * Imports the guest members listed in an <ExportedGuestMembers> element.
    */
   public void importGuestMembers(IxbElement guestElem, Importer importer)
      throws WTException
   {
      // Public entry point for guest members. It repeats the product and permission checks because
      // it does not rely on createObject having made them.
      PDMLinkProduct product = (PDMLinkProduct) importer.getTargetContainerRef().getReferencedContainer();

      if (product == null) {
         throw new WTException( _rb, "9", null );
      }

      // When ProjectIXUtils.canUpdateTeam refuses, guests are skipped silently, just as
      // importProjectMember skips members.
      if (!ProjectIXUtils.canUpdateTeam(importer)) {
         return;
      }

      // A null element means nothing to import; the flag is set and the tag checked only when
      // there is an element.
      if (guestElem != null) {
         // The EXTENDABLE_CONTAINER flag goes into the MethodContext before the team is fetched
         // and the guests are added.
         MethodContext.getContext().put(WTContainerHelper.EXTENDABLE_CONTAINER, true);

         if ( NMImportProperties.VERBOSE )
            System.out.println("=> importGuestMembers");

         // Only an ExportedGuestMembers element is accepted here, matching what createObject
         // passes in.
         ProjectIXUtils.checkTag(guestElem, "ExportedGuestMembers");

         ContainerTeam team = ContainerTeamHelper.service.getContainerTeam(product,
                    ProjectIXUtils.modifySharedTeam(importer));
         if (team == null) {
            return;
         }

         Enumeration refElems = guestElem.getElements("WTPrincipalReference");
         if ( NMImportProperties.VERBOSE )
            System.out.println("   WTPrincipalReference, has elements = " + refElems.hasMoreElements());

         // Guests are gathered first and added in a single call after the loop.
         List guests = new ArrayList();
         while (refElems.hasMoreElements()) {
            IxbElement refElem = (IxbElement) refElems.nextElement();
            WTPrincipalReference ref = (WTPrincipalReference) IxbHndHelper.importAttribute(
                      ExpImpForWTPrincipalReferenceAttr.class, null, refElem, importer);
            // References that cannot be resolved are dropped without a message, unlike in
            // importProjectMember, which prints the missing name.
            if (ref == null) {
               continue;
            }
            WTPrincipal principal = ref.getPrincipal();
            // A reference that resolves to no principal is also skipped, so only real principals
            // reach addGuestMembers.
            if (principal == null) {
               continue;
            }
            guests.add(principal);
         }

         // Called even when the list is empty, for example when every reference failed to resolve.
         ContainerTeamHelper.service.addGuestMembers(team, guests);
      }
   }


   /**
    * Imports the <SharedTeamDef> element, if present.
    */
   private void importSharedTeam(IxbElement cfgElement, Importer importer)
      throws WTException
   {
      // The shared team definition is optional; when present it is handed whole to the importer,
      // with no progress feedback.
      IxbElement sharedTeamElem = cfgElement.getElement("SharedTeamDef");
      if (sharedTeamElem != null) {
         importer.importElement(sharedTeamElem);
      }
   }

} // end class
