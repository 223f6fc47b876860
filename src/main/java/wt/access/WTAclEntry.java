package wt.access;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.util.Locale;

import wt.fc.InvalidAttributeException;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.introspection.PropertyDisplayName;
import wt.org.WTPrincipalReference;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
This class represents an entry in a particular {@link AccessControlList} (ACL).  It specifies the permissions
for a particular {@link wt.org.WTPrincipal}.  The principal is referenced using an instance of 
{@link wt.org.WTPrincipalReference}.
 
    @see AccessControlList
*/

@GenAsPersistable(
    versions = {4196914683834597759L, -7242450213481636107L},
    foreignKeys =
        {
            @GeneratedForeignKey(
                name="AclEntryLink",
                myRoleIsRoleA = false,
                myRole=@MyRole(
                        name="entry",
                        cascade=true
                ),
                foreignKeyRole=@ForeignKeyRole(
                        name="acl",
                        type=AccessControlList.class,
                        constraints=@PropertyConstraints(required = true),
                        accessors=@PropertyAccessors( setAccess = SetAccess.PROTECTED)
                )
            )
        },
    properties =
        {
            @GeneratedProperty(
                name="owner",
                type=String.class,
                javaDoc="String that identifies the owner of the entry; only applies to ad hoc access control entries.",
                constraints=@PropertyConstraints(required = true),
                accessors=@PropertyAccessors(getAccess=GetAccess.PROTECTED)
            ),
            @GeneratedProperty(
                name="allExceptPrincipal",
                type=boolean.class,
                javaDoc="All principals except the associated principal; only applies to policy access control entries. False if the entry specifies permissions for the associated principal and true if the entry specifies permissions for all principals except the associated principal.",
                initialValue = "false",
                constraints=@PropertyConstraints(required = true),
                accessors=@PropertyAccessors(
                    setAccess=SetAccess.PROTECTED,
                    setExceptions={}
                ),
                columnProperties=@ColumnProperties(defaultValue = "0")
            ),
            @GeneratedProperty(
                name="principalReference",
                type=WTPrincipalReference.class,
                javaDoc="A reference to the principal for which the specified permissions apply.",
                constraints=@PropertyConstraints(required = true),
                accessors=@PropertyAccessors(
                    setAccess=SetAccess.PROTECTED
                )
            ),

            @GeneratedProperty(
                name="permissionMask",
                type=long.class,
                javaDoc="Set of permissions specified by the entry, represented as a bit map.",
                initialValue = "0",
                constraints=@PropertyConstraints(required = true),
                accessors=@PropertyAccessors(
                    getAccess=GetAccess.PROTECTED,
                    setExceptions={}
                )
            ),
            @GeneratedProperty(
                name="permissionType",
                type=int.class,
                javaDoc="Permission type. Indicates whether the entry grants, denies or absolutely denies the set of access permissions specified by the entry.",
                initialValue = "0",
                constraints=@PropertyConstraints(required = true),
                accessors=@PropertyAccessors(
                    getAccess=GetAccess.PROTECTED,
                    setExceptions={}
                ),
                columnProperties=@ColumnProperties(defaultValue = "0")
            )
        },
    tableProperties =
        @TableProperties(
                compositeUnique1 = "aclReference.key.id + principalReference.key.id + allExceptPrincipal + permissionType + owner",
                oracleTableSize = OracleTableSize.LARGE
        )
)

public class WTAclEntry extends _WTAclEntry
{
   static final long serialVersionUID = 1;
   // Permission types run from 0 to 2: GRANT, DENY, ABSOLUTE_DENY. The composite unique key
   // includes permissionType, so one principal may hold one entry of each type per ACL and owner.
   protected static final int PERMISSION_TYPES_COUNT = 3;

    /**
     * Allows the permissions at this entry.
     */
    protected static final int GRANT = 0;
    
    /**
     * Denies the permissions at this entry.
     */
    protected static final int DENY = 1;    
    
    /**
     * Absolutely denies the permissions at this entry.
     */
    protected static final int ABSOLUTE_DENY = 2;

   /** Get some text to display so the user knows what entry this
         is. All text is produced for the US locale and the principal
         is shown by its reference string.
   */
       public String toString() 
    {
        // Non-policy entries print as "<owner key> (<owner>) + <principal reference>
        // <permissions>". Policy entries omit the owner part and insert message 36 when
        // allExceptPrincipal is true, else message 35, followed by ": ".
        StringBuffer sb = new StringBuffer();
        
        //This condition is used to determine whether an entry is a policy rule. From a modelling
        //perspective it is an owner type. 
        boolean isPolicyEntry = AccessPolicyRule.class.equals(getAclReference().getReferencedClass());

        if(!isPolicyEntry)
        {
           sb.append(getOwnerKey().getDisplay( Locale.US ));
           sb.append(" (" + owner + ") ");           
        }
        
        // A type outside 0 to 2 prints no sign.
        if (getPermissionType() == GRANT) 
        {
            sb.append("+ ");
        }
        else if (getPermissionType() == DENY) 
        {
            sb.append("- ");
        }
        else if (getPermissionType()==ABSOLUTE_DENY)
        {

            sb.append("! ");
        }
        
        if(isPolicyEntry)
        {
           WTMessage wtMsg;
           if (this.isAllExceptPrincipal())
           {
              wtMsg = new WTMessage("wt.access.accessResource", accessResource.ALL_EXCEPT_PRINCIPAL, (Object[]) null); 
           }
           else
           {
              wtMsg = new WTMessage("wt.access.accessResource", accessResource.PRINCIPAL, (Object[]) null);              
           }
           sb.append(wtMsg.getLocalizedMessage(Locale.US));
           sb.append(": ");
        }
        
       // The raw reference string, unlike getDisplay, which shows the principal's display name.
       sb.append(principalReference.toString());
        sb.append(" ");
        sb.append(new AccessPermissionSet(permissionMask).getDisplay());
       
        return sb.toString();
    }
    
   // The key must be an assigned ObjectIdentifier. A null or unassigned key is vetoed with message
   // 21 and the old reference is kept. A key of another type fails the cast.
   protected void setPrincipalReference(WTPrincipalReference value) throws WTPropertyVetoException {
       principalReferenceValidate(value); //principalReference must be non-null
      ObjectIdentifier objId = (ObjectIdentifier)value.getKey();
      if (objId == null || objId.isNotAssigned())
      {
         Object reason[] = new Object [1];
         reason[0] = new PropertyDisplayName(CLASSNAME, "principalReference");
         throw new WTPropertyVetoException("wt.access.accessResource", accessResource.UNASSIGNED_REFERENCE,
                                         reason,
                                         new PropertyChangeEvent(this, "principalReference", this.principalReference, value));
      }  
      this.principalReference = value;
     }

    /**
     * Construct an initialized WTAclEntry.
     *
     * @throws WTException if an error occurs during the initialization
     * @see #initialize
     */
    public static WTAclEntry newWTAclEntry() throws WTException {
        WTAclEntry entry = new WTAclEntry();
        // Construction is followed by the initialize hook, which does nothing here and can be
        // overridden.
        entry.initialize();
        return entry;
    }

    /**
     * This method allows the properties of a newly constructed WTAclEntry to 
     * be initialized after the object is constructed.  It is called by
     * <code>newWTAclEntry()</code>.
     */
    protected void initialize() throws WTException {
    }
    
    /** Get some text to display to the user so the user knows what entry this
         is, localized for the given locale.
         
         @param locale the desired display locale.
     */ 
    public String getDisplay(Locale locale)
    {
        StringBuffer sb = new StringBuffer();
        
        //This condition is used to determine whether an entry is a policy rule. From a modelling
        //perspective it is an owner type. 
        boolean isPolicyEntry = AccessPolicyRule.class.equals(getAclReference().getReferencedClass());

        if(!isPolicyEntry)
        {
           sb.append(getOwnerKey().getDisplay( locale ));
           sb.append(" (" + owner + ") ");           
        }
        
        if (getPermissionType() == GRANT) 
        {
            sb.append("+ ");
        }
        else if (getPermissionType() == DENY) 
        {
            sb.append("- ");
        }
        else if (getPermissionType()==ABSOLUTE_DENY)
        {
            sb.append("! ");
        }
        
        if(isPolicyEntry)
        {
           WTMessage wtMsg;
           if (this.isAllExceptPrincipal())
           {
              wtMsg = new WTMessage("wt.access.accessResource", accessResource.ALL_EXCEPT_PRINCIPAL, (Object[]) null); 
           }
           else
           {
              wtMsg = new WTMessage("wt.access.accessResource", accessResource.PRINCIPAL, (Object[]) null);              
           }
           sb.append(wtMsg.getLocalizedMessage(locale));
           sb.append(": ");
        }
          // The display name comes first; the raw reference follows in parentheses except for
          // OWNER and ALL.
          sb.append(AccessControlHelper.getPrincipalDisplayName(this.principalReference, true, locale));
          //Show object rep if useful.
          if (!this.principalReference.equals(WTPrincipalReference.OWNER) && !this.principalReference.equals(WTPrincipalReference.ALL)) {
             sb.append(" (" + this.principalReference.toString() + ")");
          } 
        sb.append(" ");
        sb.append(new AccessPermissionSet(this.permissionMask).getDisplay(locale));
       
        return sb.toString();
    }
    
    /**
     * Returns the {@link AdHocAccessKey} named by the part of the owner
     * string before the first '.', or by the whole owner string if it has none.
     *
     * @return Owner key of the ACL entry.
     */
    public AdHocAccessKey getOwnerKey()
    {
        // The key text is the owner up to the first '.', so "X.123" gives the key for "X".
        int index = owner.indexOf('.');        
        return AdHocAccessKey.toAdHocAccessKey( index==-1 ? owner : owner.substring(0, index ) );
    }
    
    /**
     * Parses the part of the owner string after the first '.' as a long.
     * Returns 0 if the owner string has no '.'.
     *
     * @return The id part of the owner string.
     */
    public long getOwnerId() 
    {
        int ownerIdValueIndexStart = owner.indexOf('.');        
        if ( ownerIdValueIndexStart==-1 ) return 0;
        // "X.123" gives 123. A suffix that is not a whole long, as in "X.abc", "X." or "X.1.2",
        // throws NumberFormatException.
        return Long.parseLong( owner.substring(ownerIdValueIndexStart + 1 ));
    }
    
    /**
     * Get the Permissions for this entry.
     */
    public EnumeratorVector getPermissions() {
        return AccessPermission.getPermissions(permissionMask);
    }  

    /**
     * Get the permission set for this entry.
     */
    public AccessPermissionSet getPermissionSet() {
        return new AccessPermissionSet(permissionMask);
    }

    /**
     * Get the permission type of this entry.
     */
    public AccessPermissionType getAccessPermissionType() {
        // Looked up by the decimal string of the int, so DENY becomes "1".
        return AccessPermissionType.toAccessPermissionType(Integer.toString(permissionType));
    }

    /**
     * This object has no identity string.
     *
     * @return null.
     */
    public String getIdentity() {
        return null;
    }

   /**
    * Performs no attribute checks.
    */
    public void checkAttributes() throws InvalidAttributeException 
    {
    }
      
       /**
        * Reads this version of the WTAclEntry serialized form.
        */
    boolean readVersion4196914683834597759L(ObjectInput input, long readSerialVersionUID, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        //Fields are deserialized in alphabetical order.
        aclReference = (ObjectReference)input.readObject();
        // The reads must stay in the written order; moving one shifts every later field.
        allExceptPrincipal = input.readBoolean();
        owner = (String)input.readObject();
        permissionMask = input.readLong();
        permissionType = input.readInt();
        principalReference = (WTPrincipalReference)input.readObject();
        thePersistInfo = (PersistInfo)input.readObject();
        return true;
    }
    
    // Reads the older form, which had no permission type. The stored negative flag becomes DENY
    // and its absence GRANT, so ABSOLUTE_DENY never comes from this form. allExceptPrincipal is
    // not assigned here.
    boolean readVersion_7242450213481636107L(ObjectInput input, long readSerialVersionUID, boolean superDone)
    throws IOException, ClassNotFoundException
    {
    //Fields are deserialized in alphabetical order.
    aclReference = (ObjectReference)input.readObject();
    input.readBoolean(); // discarded field
    boolean previousNegative = input.readBoolean();
    if (previousNegative)
    {
    	permissionType = WTAclEntry.DENY;
    }
    else
    {
    	permissionType = WTAclEntry.GRANT;
    }
    owner = (String)input.readObject();
    permissionMask = input.readLong();
    principalReference = (WTPrincipalReference)input.readObject();
    thePersistInfo = (PersistInfo)input.readObject();
    return true;
}

/**
     * Returns whether this ACL entry is negative.
     * A negative entry is one where the permission type is not <code>GRANT</code>.
     *
     * @return <code>true</code> if the entry is negative;
     *         <code>false</code> otherwise.
     */
    public boolean isNegative() 
    {
      // Both DENY and ABSOLUTE_DENY count as negative.
      return (permissionType != GRANT);
    }
    
    // Display text in the US locale.
   protected String getDisplay()
      {

               return getDisplay(Locale.US);


      }
}
