/*
 * Manages the associations of one persistent object through a link class. Callers set the object,
 * its class, the role to navigate, the other side's class and the link class name, and then read
 * the related links, create new links and save changes. getRelations returns an attached
 * AssociationsModel's associations when one is set, and otherwise navigates persistence by role
 * and link class. createNewLink puts the object on one side of a new link and an added object on
 * the other, and save deletes the original objects and stores every link in a new-state table.
 * Attribute, display-name and icon helpers format values and images for showing these links.
 */
package wt.clients.beans;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import wt.adapter.attribute.AttributeHelper;
import wt.clients.beans.explorer.WT;
import wt.clients.util.IconCache;
import wt.fc.BinaryLink;
import wt.fc.EnumeratedType;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.query.QuerySpec;
import wt.util.WTContext;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;

public class
AssociationsLogic
{


 //----------  CONTSTANTS  ----------

   private  static final boolean DEBUG = false;


 //----------  INSTANCE VARIABLES  ----------

   private String                   standardIconResource = null;
   /**
    * Shared by every instance and created on the first icon request that has a subject; stays null
    * when IconCache construction throws.
    */
   private static IconCache	    iconCache = null;

   private String[]                 otherSideAttributes = new String[0];

   private  Object                  object = null;
   private  Class                   objectClass = null;
   private  String                  role = null;
   private  Class                   otherSideClass = null;
   private  String                  linkClassName = null;
   private  ClassInfo               classInfo;
   private  AssociationsModel       model = null;

 //----------  INSTANCE METHODS  ----------

   public void
   setObject( Object pobject )  { object = pobject; }

   public Object
   getObject()  { return  object; }

   public void
   setRole( String prole )  { role = prole; }

   public String
   getRole()  { return  role; }

   public Class
   getOtherSideClass()  { return  otherSideClass; }

   public void
   setOtherSideClass(Class pCls)  { otherSideClass = pCls; }

   public void
   setOtherSideAttributes( String[] values )  { otherSideAttributes = values; }

   public String[]
   getOtherSideAttributes()  { return  otherSideAttributes; }

   public void
   setLinkClassName( String pName )  { linkClassName = pName; }

   public String
   getLinkClassName()
     throws  WTIntrospectionException, WTException
   {
     return  linkClassName;
   }

   public Class
   getLinkClass()
     throws  WTIntrospectionException, WTException, ClassNotFoundException
   {
     // Loads the class by its fully qualified name on each call; a null name or unknown class
     // makes Class.forName throw.
     return  Class.forName( linkClassName );
   }

   public void setModel(AssociationsModel pM) { model = pM; }
   public AssociationsModel getModel() { return model; }
   public void setObjectClass(Class pCls) { objectClass = pCls; }
   public Class getObjectClass() { return objectClass; }
     
   /**
    * Returns the display string of the value read by the given getter.
    */
   public String getAttrValue( Object obj, Method getterMethod ) 
       throws InvocationTargetException, IllegalAccessException 
   {
     // Invokes the getter with no arguments; a null result becomes an empty string and an
     // EnumeratedType its display text.
     Object tmpObj = getterMethod.invoke( obj, (Object[]) null );

     if (tmpObj != null) {
       if ( tmpObj instanceof EnumeratedType )
         return ((EnumeratedType)tmpObj).getDisplay(); // better than toString()
       else
         return tmpObj.toString();
     } 
     else
       return "";
   }
   
   /**
    * Returns the display string of the named attribute.
    */
   public String getAttrValue( Object obj, String attrName ) 
       throws InvocationTargetException, IllegalAccessException, WTException {
     // If the attribute has no readable property, the getter is null and a WTException is thrown.
     Method getterMethod = getGetterMethod( attrName, obj );
     if (getterMethod == null)
       throw new WTException( "No readable property: " + attrName );
     // The getter's value only chooses between the empty, enumerated and other cases; other values
     // are formatted by AttributeHelper from the property name in the context locale, not by
     // toString.
     Object tmpObj = getterMethod.invoke( obj, (Object[]) null );

     if (tmpObj != null) {
       if ( tmpObj instanceof EnumeratedType )
         return ((EnumeratedType)tmpObj).getDisplay(); // better than toString()
       else
         return (String) attributeHelper.getObjectPropertyValueString(
	   obj, attrName, WTContext.getContext().getLocale() );
     } else
       return "";
   }
   
   /**
    * Shared formatter for the locale-aware display strings of non-enumerated attributes.
    */
   protected static AttributeHelper attributeHelper = new AttributeHelper();
   
   public Object
   getRelations()
     throws  WTIntrospectionException, WTException, ClassNotFoundException
   {
     // An attached model takes precedence, so no query runs and the model's associations are
     // returned as they are.
     if (getModel() != null) {
       return getModel().getAssociations();
     }
     debug("before getLinkClass");
       Class               link_class = getLinkClass();
     debug("after getLinkClass");
       boolean             get_iterations = false;
       Enumeration         iterations = null;
     debug("before getModel");
     debug("after getModel");

       // Iterations are queried only when the other side is Iterated and the object class is
       // Mastered; a null other side class keeps the plain navigation, but then objectClass must
       // be set or isAssignableFrom throws on null.
       if( getOtherSideClass() != null )  get_iterations =
         Iterated.class.isAssignableFrom( getOtherSideClass() ) &&
         Mastered.class.isAssignableFrom( getObjectClass() );

       QueryResult qr = null;
       if( get_iterations ){
         // Builds a query over Iterated and the link class with a version-control condition on
         // Iterated, so navigation returns only the iterations that condition selects instead of
         // every linked object.
         QuerySpec q = new QuerySpec( Iterated.class , link_class );
         q.appendSearchCondition( VersionControlHelper.getSearchCondition( Iterated.class , true ) , 0,1 );
         qr = PersistenceHelper.manager.navigate( (Persistable) object ,
           role , q, false );
       }
       else  qr = PersistenceHelper.manager.navigate( (Persistable) object ,
          role , link_class, false );  
     debug("after getiterations");
     return qr;
   }

   public Method getGetterMethod(String propName, Object object)
       throws WTException {
     // Introspects the runtime class of the given object, not objectClass; a property with no read
     // descriptor yields null instead of an exception.
     ClassInfo cInfo = WTIntrospector.getClassInfo( object.getClass() );    
     Method tmpRetVal = null;
     try {
       PropertyDescriptor pDesc = cInfo.getReadPropertyDescriptor( propName );
       tmpRetVal = pDesc.getReadMethod();
     } catch (WTIntrospectionException whopsEx) {
       // no readable property of that name: return null
     }
     return tmpRetVal;
   }

  public void
  save( Enumeration original, Hashtable new_state )
    throws WTException
  {
    Enumeration elemetns;
    Persistable this_one;
    Persistable this_new_one;
    Object the_key;

    Enumeration enm;


    if( DEBUG )  System.out.println("in taskLogic.save");

    // Remove all from model removed objects
   
    for(enm=original; enm.hasMoreElements(); ){
        if( DEBUG )  System.out.println("before isPersistent");
        this_one = (Persistable) enm.nextElement();
	if ( isPersistent( this_one ) )  {
          if( DEBUG )  System.out.println("save removed");
          PersistenceHelper.manager.delete( this_one );
        }
    }

    elemetns = new_state.elements();
 
    // Each value is saved and put back under its own key, so afterwards the table holds the
    // persisted copies; values must be Persistable and each saved result a BinaryLink.
    while( elemetns.hasMoreElements() )
    {
      this_new_one = (Persistable)elemetns.nextElement();
      the_key = null;
      // Finds the key by scanning all keys and comparing values with equals; when several keys
      // hold equal values the last one scanned wins, and the scan makes the whole loop quadratic
      // in table size.
      for(enm=new_state.keys(); enm.hasMoreElements(); ){
        Object temp = enm.nextElement();
        if ( new_state.get(temp).equals(this_new_one) ) 
          the_key=temp;
      }
      this_new_one = (BinaryLink)PersistenceHelper.manager.save(this_new_one);
      if( DEBUG )  System.out.println("the_key = "+the_key);
      new_state.put( the_key, this_new_one );
    }
  }


     protected BinaryLink
    createNewLink( Persistable added_object )
      throws  WTIntrospectionException, IllegalAccessException,
        NoSuchMethodException, InstantiationException,
        ClassNotFoundException, InvocationTargetException, WTException
    {
      BinaryLink        link;
      // This instance is created only to read its LinkInfo, which tells whether the role name is
      // role B.
      BinaryLink my_lnk = (BinaryLink)getLinkClass().getConstructor((Class[])null).newInstance((Object[])null);
      LinkInfo link_info = my_lnk.getLinkInfo();
      String         link_simple_name = getSimpleName( getLinkClass() );

      if( DEBUG )  System.out.println("AssociationsLogic.createNewLink() object: "+object);
      if( DEBUG )  System.out.println("AssociationsLogic.createNewLink() added_object: "+added_object);
      try{
        Class[] cl_arr = new Class[2];
        Object[] oa=new Object[2];
        Method m;
        // When role is role B, the owning object is role A and comes first in the factory
        // signature. Example: for link class a.b.FooLink the lookup is newFooLink(objectClass,
        // otherSideClass) called with (object, added_object).
        if( link_info.isRoleB( role ) ){
          cl_arr[0] = getObjectClass();
          cl_arr[1] = getOtherSideClass();
          m = getLinkClass().getMethod( "new".concat( link_simple_name ), cl_arr );
          oa[0] = object;
          oa[1] = added_object;
        }
        else{
          // Otherwise the roles swap: the added object is role A and comes first, the owning
          // object second.
          cl_arr[1] = getObjectClass();
          cl_arr[0] = getOtherSideClass();
          m = getLinkClass().getMethod( "new".concat( link_simple_name ), cl_arr );
          oa[1] = object;
          oa[0] = added_object;
        }
        // The factory is static, so it is invoked with a null target.
        link = (BinaryLink)m.invoke(null, oa);
      }
      catch( InvocationTargetException e ){
          // A failure raised inside the factory itself is passed on unchanged rather than retried.
          throw e;
      }
      catch( Throwable e ){
          // no usable factory method: build the link and set its roles directly
          if( DEBUG )  System.out.println("added_object = "+added_object );
          // Any other failure, such as no matching factory method, builds the link with the
          // no-argument constructor and sets both roles directly, following the same role-B rule
          // as the factory path.
          Constructor c = getLinkClass().getConstructor((Class[])null);
          if( DEBUG )  System.out.println("constructor = "+c);
          link = (BinaryLink)c.newInstance((Object[])null);
          if( DEBUG )  System.out.println("link = "+link);
          link_info = link.getLinkInfo();
          if( DEBUG )  System.out.println("link info = "+link_info);
          if( link_info.isRoleB( role ) ) {
            if( DEBUG )  System.out.println("is roleB");
            link.setRoleAObject( (Persistable) object);
            if( DEBUG )  System.out.println("before setRoleBObject");
            link.setRoleBObject( added_object );
            if( DEBUG )  System.out.println("after setRoleBObject");
          }
          else {
            if( DEBUG )  System.out.println("is not RoleB");
            link.setRoleBObject( (Persistable)object );
            if( DEBUG )  System.out.println("before setRoleAObject");
            link.setRoleAObject( added_object );
            if( DEBUG )  System.out.println("after setRoleAObject");
          }
          if( DEBUG )  System.out.println("before return link");
      }
      return  link;
    }

     protected String getSimpleName( Class the_class )
    {
      // Scans from the end for the last dot, so a.b.FooLink gives FooLink; index 0 is never
      // checked and a name with no dot returns null, which makes the factory lookup in
      // createNewLink fail and fall back to the constructor.
      char[]    name_char_array = the_class.getName().toCharArray();
      String    simple_name = null;

      for( int i = name_char_array.length - 1; i > 0; --i )
        if( name_char_array[i] == '.' ){
          simple_name =  the_class.getName().substring( i+1 );
          break;
        }

      return  simple_name;
    }

  public ClassInfo
  getClassInfo()
    throws WTException
  {
    // Loaded on first call from objectClass, which must be set by then; later changes to
    // objectClass are not picked up once cached.
    if( classInfo == null )
      initClassInfo();

    return  classInfo;
  }

  /***
    Loads the class info of the object class.  Subclasses may override this method.
  ***/
  protected void
  initClassInfo()
    throws WTException
  {
    classInfo = WTIntrospector.getClassInfo( objectClass );
  }

  public boolean  isPersistent( Persistable obj ){
	return  PersistenceHelper.isPersistent( obj );
  }

  private void  
  debug( String str ){
    if( DEBUG )
      System.out.println( str );
  }

  public Image
  getStandardIcon( WTObject subject, WTContext wtcontext )
  {
    Image icon = null;

    if( subject != null) {
      if (iconCache == null) {
        initIconCache();
      }
      try{
        // If the cache could not be created it is still null here, and the resulting exception is
        // caught like any other lookup failure, giving a null icon.
        icon = iconCache.getStandardIcon( subject );
      }
      catch( Exception e ) {
        icon = null;
      }
    }
    else if( standardIconResource != null ) {
      icon = WT.getIcon( standardIconResource );
    }
    if( icon != null )
    {
      // Blocks until the image is fully loaded so callers get a ready image; an interrupt while
      // waiting discards the icon.
      MediaTracker tracker = new MediaTracker(new Canvas());

      tracker.addImage(icon, 0);
      try {
        tracker.waitForAll();
      }
      catch (InterruptedException e) {
        icon = null;
      }
    }

    return icon;
  }

  /**
   * Tries just once to create the iconCache.  If it fails, do nothing.
   **/

  private void
  initIconCache()
  {
    try{
      iconCache = new IconCache();
    }
    catch( Exception e ) {
      iconCache = null;
    }
  }

    public String getDisplayName(String methodName, String classname)
	throws ClassNotFoundException, WTIntrospectionException
    {
	// Null or empty names give an empty string without loading any class.
	if ((classname == null) || (methodName == null)||
	    (classname.equals(""))||(methodName.equals(""))){
	    return "";
	}
	Class theClass = Class.forName(classname);
	ClassInfo clInfo = WTIntrospector.getClassInfo( theClass);
  // methodName is used as a property name; the result is the display name of that property's read
  // descriptor on the named class.
  return clInfo.getReadPropertyDescriptor( methodName).getDisplayName();

    }

}
