/*
 * Keeps a persistable set of lookup tables for turning Java objects into Info*Engine identifiers,
 * and builds ID and source URL strings from stored templates. The factory methods create an
 * instance and then call initialize, which sets the name, type and system administrative domain
 * and creates four empty Hashtables; every accessor relies on those tables existing. The
 * translationTable holds two kinds of entry: Class keys map to per-class field-to-attribute
 * tables, and String group keys map back to a Class. ID and URL templates share idTemplateTable,
 * told apart by key suffixes. generateObjectId fills a template's session and data placeholders
 * from the caller's tables.
 */
package wt.federation;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.io.ObjectInput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.admin.AdministrativeDomainHelper;
import wt.fc.Item;
import wt.httpgw.WTURLEncoder;
import wt.util.WTException;

@GenAsPersistable(
   superClass = Item.class,
   properties = {@GeneratedProperty(name = "translationTable", type = Hashtable.class,
         columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
         @GeneratedProperty(name = "classGroupTable", type = Hashtable.class,
         columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
         @GeneratedProperty(name = "classTemplateTable", type = Hashtable.class,
         columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
         @GeneratedProperty(name = "idTemplateTable", type = Hashtable.class,
         columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
         @GeneratedProperty(name = "tableName", type = String.class),
         @GeneratedProperty(name = "tableType", type = String.class)}, versions = {
         5778958762521577236L})
public class InfoEngineTranslationTable extends _InfoEngineTranslationTable {

   static final long serialVersionUID = 1;

   // Joins a class name and a role name into an idTemplateTable key for role-specific templates,
   // e.g. class a.B and role child give "a.B:role.child".
   private static final String ROLE_QUALIFIER = ":role.";
   // Suffix for the source URL template key. Because of it, "a.B:URL" can share idTemplateTable
   // with the plain "a.B" ID template without colliding.
   private static final String URL_QUALIFIER = ":URL";

   /**
    * Creates a new, initialized translation table.
    */
   public static InfoEngineTranslationTable newInfoEngineTranslationTable()
      throws FederationServicesException, WTException {
      InfoEngineTranslationTable table = new InfoEngineTranslationTable();
      // Must run before the table is used, because every accessor dereferences the Hashtable
      // fields that initialize creates.
      table.initialize();
      return table;
   }

   /**
    * Creates a new translation table with the given name and type.
    */
   public static InfoEngineTranslationTable newInfoEngineTranslationTable(String tableName,
      String tableType) throws FederationServicesException {
      InfoEngineTranslationTable table = new InfoEngineTranslationTable();
      table.initialize(tableName, tableType);
      return table;
   }

   protected void initialize(String tableName, String tableType)
      throws FederationServicesException {

      try {
         // The superclass is initialized before any field is set here.
         super.initialize();

         setDomainRef(AdministrativeDomainHelper
            .getAdminDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN));
         setTableName(tableName);
         setTableType(tableType);

         // Each table starts empty, and any earlier contents are replaced.
         classGroupTable = new Hashtable();
         classTemplateTable = new Hashtable();
         idTemplateTable = new Hashtable();
         translationTable = new Hashtable();
      }
      catch (Exception e) {
         // A FederationServicesException is rethrown unchanged, and any other exception is wrapped
         // in one, so callers see a single exception type.
         if (e instanceof FederationServicesException) {
            throw (FederationServicesException) e;
         }
         else {
            throw new FederationServicesException(e);
         }
      }
   }

   // Returns null for a class that has no group.
   public String getGroupForClass(Class javaClass) {
      return (String) classGroupTable.get(javaClass);
   }

   public void setGroupForClass(Class javaClass, String group) {
      classGroupTable.put(javaClass, group);
   }

   // Only classes registered through setGroupForClass or setClassAndGroup appear here, because
   // setClassForGroup writes only to translationTable.
   public Enumeration getDefinedJavaClasses() {
      return classGroupTable.keys();
   }

   public Hashtable getClassTable(Class javaClass) {
      return (Hashtable) translationTable.get(javaClass);
   }

   public void setClassTable(Class javaClass, Hashtable classTable) {
      translationTable.put(javaClass, classTable);
   }

   // The group lookup shares translationTable with the per-class tables. Group keys are Strings
   // and class-table keys are Classes, so the two kinds never collide.
   public Class getClassForGroup(String group) {
      return (Class) translationTable.get(group);
   }

   public void setClassForGroup(String group, Class javaClass) {
      translationTable.put(group, javaClass);
   }

   // Registers both directions, so getGroupForClass and getClassForGroup agree for this pair.
   public void setClassAndGroup(Class javaClass, String group) {
      setGroupForClass(javaClass, group);
      setClassForGroup(group, javaClass);
   }

   // Returns null when the class has no table or the field is not mapped.
   public String getAttributeForField(Class javaClass, String fieldName) {
      String attribute = null;
      Hashtable classTable = getClassTable(javaClass);

      if (classTable != null) {
         attribute = (String) classTable.get(fieldName);
      }

      return attribute;
   }

   public void setAttributeForField(Class javaClass, String fieldName, String attribute) {
      Hashtable classTable = getClassTable(javaClass);

      // The per-class table is created when the first field of a class is mapped, and later fields
      // are added to that same table.
      if (classTable == null) {
         classTable = new Hashtable();
         setClassTable(javaClass, classTable);
      }

      classTable.put(fieldName, attribute);
   }

   public String getIdTemplate(String key) {
      return (String) idTemplateTable.get(key);
   }

   public String getIdTemplate(Class javaClass) {
      return getIdTemplate(javaClass.getName());
   }

   public String getIdTemplate(Class javaClass, String roleName) {
      return getIdTemplate(javaClass.getName() + ROLE_QUALIFIER + roleName);
   }

   public void setIdTemplate(String key, String template) {
      idTemplateTable.put(key, template);
   }

   public void setIdTemplate(Class javaClass, String template) {
      setIdTemplate(javaClass.getName(), template);
   }

   // Stores two entries under one class, one for each role, so each end of an association can have
   // its own ID template.
   public void setIdTemplate(Class javaClass, String roleA, String roleATemplate, String roleB,
      String roleBTemplate) {
      setIdTemplate(javaClass.getName() + ROLE_QUALIFIER + roleA, roleATemplate);
      setIdTemplate(javaClass.getName() + ROLE_QUALIFIER + roleB, roleBTemplate);
   }

   public String getSourceURLTemplate(Class javaClass) {
      return getIdTemplate(javaClass.getName() + URL_QUALIFIER);
   }

   public void setSourceURLTemplate(Class javaClass, String template) {
      setIdTemplate(javaClass.getName() + URL_QUALIFIER, template);
   }

   // A null class yields null and never reaches the template lookup.
   public String generateObjectId(Class javaClass, Hashtable dataTable, Hashtable globalTable) {

      String objectId;

      if (javaClass == null) {
         objectId = null;
      }
      else {
         objectId = generateObjectId(javaClass.getName(), dataTable, globalTable);
      }

      return objectId;
   }

   public String generateObjectId(Class javaClass, String roleName, Hashtable dataTable,
      Hashtable globalTable) {

      String objectId;

      if ((javaClass == null) || (roleName == null)) {
         objectId = null;
      }
      else {
         objectId =
            generateObjectId(javaClass.getName() + ROLE_QUALIFIER + roleName, dataTable, globalTable);
      }

      return objectId;
   }

   // Copies the template and expands "%%name%%" from globalTable and "%{field}" from dataTable. A
   // placeholder that cannot be resolved stays in the output as written. For example,
   // "obj:%{Name}@%%host%%" with dataTable {name=[A1]} and globalTable {host=h1} gives "obj:",
   // then the encoded A1, then "@h1".
   public String generateObjectId(String key, Hashtable dataTable, Hashtable globalTable) {

      String objectId;

      if (key == null) {
         objectId = null;
      }
      else {
         String template = getIdTemplate(key);

         // With no template registered for the key, the result is null rather than an empty
         // string.
         if (template == null) {
            objectId = null;
         }
         else {
            StringBuffer idBuffer = new StringBuffer();

            int fPos = 0;

            int templateLen = template.length();

            while (fPos < templateLen) {

               int qPos = template.indexOf("%", fPos);

               // There is no further marker, so the rest of the template is copied literally.
               if (qPos < 0) {
                  idBuffer.append(template.substring(fPos));
                  break;
               }

               if (qPos > fPos) {
                  idBuffer.append(template.substring(fPos, qPos));
               }

               // fPos now indexes the character after the '%', which decides the placeholder kind.
               fPos = qPos + 1;

               // A template ending in a lone "%" keeps that "%" literally.
               if (fPos >= templateLen) {
                  idBuffer.append('%');
                  break;
               }

               char type = template.charAt(fPos);

               if (type == '%') { // Session substitution field.
                  fPos++;

                  // The search for the closing "%%" starts after the opening pair.
                  qPos = template.indexOf("%%", fPos);

                  if (qPos >= 0) {

                     if (qPos > fPos) {

                        String sessionKey = template.substring(fPos, qPos);

                        String sessionValue = null;

                        if (globalTable != null) {
                           sessionValue = (String) globalTable.get(sessionKey);
                        }

                        // A missing session value keeps the placeholder text, so the result may
                        // still contain "%%key%%".
                        if (sessionValue != null) {
                           idBuffer.append(sessionValue);
                        }
                        else {
                           idBuffer.append("%%" + sessionKey + "%%");
                        }

                        fPos = qPos + 2;
                     }
                     else {
                        // For an empty name, fPos is left at the closing pair, which is then read
                        // as a new opening. For example, "%%%%" finds no later "%%" and comes out
                        // unchanged.
                        idBuffer.append("%%");
                        continue;
                     }
                  }
                  else {
                     // An unterminated session field copies the rest of the template verbatim and
                     // ends the scan.
                     idBuffer.append("%%" + template.substring(fPos));
                     break;
                  }
               }
               else if (type == '{') { // Data substitution field.
                  fPos++;

                  qPos = template.indexOf('}', fPos);

                  if (qPos >= 0) {

                     if (qPos > fPos) {

                        String fieldKey = template.substring(fPos, qPos);

                        Vector values = null;

                        if (dataTable != null) {
                           // Values must be Vectors of Strings. An exact key match is tried first.
                           values = (Vector) dataTable.get(fieldKey);

                           if (values == null) {

                              // Fall back to a case-insensitive match on the field name
                              Enumeration fields = dataTable.keys();

                              String fieldName;
                              while (fields.hasMoreElements()) {
                                 fieldName = (String) fields.nextElement();

                                 // When several keys differ only in case, Hashtable enumeration
                                 // order decides which one is used.
                                 if (fieldName.equalsIgnoreCase(fieldKey)) {
                                    values = (Vector) dataTable.get(fieldName);
                                    break;
                                 }
                              }
                           }
                        }

                        // Only the first value is used and it is URL-encoded. A missing or empty
                        // Vector leaves "%{field}" in place.
                        if ((values != null) && (values.size() > 0)) {
                           idBuffer.append(WTURLEncoder.encode((String) values.firstElement()));
                        }
                        else {
                           idBuffer.append("%{" + fieldKey + "}");
                        }

                        fPos = qPos + 1;
                     }
                     else {
                        // With "%{}", scanning resumes at the '}', which is then copied as plain
                        // text, so "%{}" comes out unchanged.
                        idBuffer.append("%{");
                        continue;
                     }
                  }
                  else {
                     idBuffer.append("%{" + template.substring(fPos));
                     break;
                  }
               }
               else { // Invalid template.
                  // A '%' followed by any other character is kept, and that character is copied in
                  // the next pass, e.g. "50%x" stays "50%x".
                  idBuffer.append('%');
                  continue;
               }
            }

            objectId = idBuffer.toString();
         }
      }
      return objectId;
   }

   // Uses the same expansion as generateObjectId, applied to the class's ":URL" template.
   public String generateSourceURL(Class javaClass, Hashtable dataTable, Hashtable globalTable) {
      String sourceURL;

      if (javaClass == null) {
         sourceURL = null;
      }
      else {
         sourceURL = generateObjectId(javaClass.getName() + URL_QUALIFIER, dataTable, globalTable);
      }

      return sourceURL;
   }

   public Hashtable getClassTemplate(Class javaClass) {
      return (Hashtable) classTemplateTable.get(javaClass);
   }

   public void setClassTemplate(Class javaClass, Hashtable template) {
      classTemplateTable.put(javaClass, template);
   }

   // The table name and table type are left null.
   protected void initialize() throws FederationServicesException {
      initialize(null, null);
   }

   // Fields are read in a fixed order that must match the order they were written. When readSuper
   // is false, the superclass state is read here first.
   boolean readVersion5778958762521577236L(ObjectInput input, long readVersion, boolean readSuper)
      throws java.io.IOException, java.lang.ClassNotFoundException {
      if (!readSuper) {
         super_readExternal_InfoEngineTranslationTable(input);
      }
      classGroupTable = (java.util.Hashtable) input.readObject();
      classTemplateTable = (java.util.Hashtable) input.readObject();
      idTemplateTable = (java.util.Hashtable) input.readObject();
      tableName = (String) input.readObject();
      tableType = (String) input.readObject();
      translationTable = (java.util.Hashtable) input.readObject();
      return true;
   }

}
