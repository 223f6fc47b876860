/*
 * Adds a "markForDelete = 0" condition to queries for each class table expression in the given
 * list. Tables whose class is assignable to AbstractValue are excluded. A flag kept in the current
 * MethodContext turns this filter off until it is cleared.
 */
package wt.fc.delete;

import java.io.Serializable;
import java.util.Vector;

import wt.iba.value.AbstractValue;
import wt.method.MethodContext;
import wt.pds.AccessController;
import wt.pds.AccessControllerAdapter;
import wt.pom.PersistenceException;
import wt.query.AbstractClassTableExpression;
import wt.query.ClassAttribute;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QueryException;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.util.WTPropertyVetoException;

public class MarkForDeleteAccessController extends AccessControllerAdapter implements Serializable
{
   private static final String RESOURCE = "wt.fc.delete.deleteResource";
   private static final String CLASSNAME = MarkForDeleteAccessController.class.getName();
   /**
    * Shared instance; the controller holds no per-instance state.
    */
   public static final AccessController MARK_FOR_DELETE_ACCESS_CONTROLLER = new MarkForDeleteAccessController();
   public static final String MARK_FOR_DELETE = "thePersistInfo.markForDelete";
   /**
    * Its object identity is the MethodContext key, so no other code can clash with it by using an
    * equal value.
    */
   protected static final Object BYPASS_MARKFORDELETE_CONTROLLER = new Object();
   private static final Class[] EXCLUDED_CLASSES = { AbstractValue.class };

   /**
    * Returns null when bypassed or when no table qualifies. With one qualifying table it returns a
    * single SearchCondition, and with more it returns an AND composite. Example: tables at 0 and 2
    * qualify, so index 0 is held in sc, then index 2 builds a composite of both.
    */
   public WhereExpression buildAccessCondition(Vector v) throws PersistenceException
   {
      CompositeWhereExpression cwe = null;
      if (isBypassMarkforDeleteController())
         return cwe;
      int size = v.size();
      SearchCondition sc = null;
      try {
         for (int i = 0; i < size; ++i) {
            Object obj = v.elementAt(i);
            if (obj instanceof AbstractClassTableExpression) {
               Class c = ((AbstractClassTableExpression)obj).getTableClass();
               if (isMarkForDeleteEnabled(c)) {
                  // Inlined as the literal 0 rather than passed as a bind parameter.
                  ConstantExpression constExp = new ConstantExpression(new Long(0x0));
                  constExp.setUseBind(false);
                  SearchCondition sctmp = new SearchCondition(
                     new ClassAttribute(c, MARK_FOR_DELETE), "=", constExp);
                  // Binds the condition to the table at position i in the list, not just to its
                  // class.
                  sctmp.setLeftFromIndex(i);
                  if (((AbstractClassTableExpression)obj).isOuterJoin()) {
                     // Marks the condition as outer-joined so it does not drop rows the outer join
                     // keeps.
                     sctmp.setOuterJoin(1);
                  }
                  if (cwe == null) {
                     if (sc == null) {
                        sc = sctmp;
                     } else {
                        cwe = new CompositeWhereExpression();
                        cwe.setOperator(LogicalOperator.AND);
                        cwe.append(sc);
                        cwe.append(sctmp);
                     }
                  } else
                     cwe.append(sctmp);
               }
            }
         }
      } catch (QueryException qex) {
         throw new PersistenceException(qex);
      }
      catch (WTPropertyVetoException e) {
        throw new PersistenceException(e);
      }
      return cwe == null ? sc : cwe;
   }

   /**
    * Returns false if c is, or extends, any class in EXCLUDED_CLASSES.
    */
   private boolean isMarkForDeleteEnabled(Class c)
   {
      boolean rtn = true;

      int noClasses = 0;
      noClasses=EXCLUDED_CLASSES == null ? 0 : EXCLUDED_CLASSES.length;

      for (int i = 0; i < noClasses; ++i) {
         Class excludedClass = EXCLUDED_CLASSES[i];
         if (excludedClass.isAssignableFrom(c)) {
            rtn = false;
            break;
         }
      }
      return rtn;
   }

   /**
    * The flag stays set for the current method context until clearMarkforDeleteBypassController
    * removes it.
    */
   public static void setBypassMarkforDeleteController()
   {
      MethodContext.getContext().put(BYPASS_MARKFORDELETE_CONTROLLER, "TRUE");
   }

   public static void clearMarkforDeleteBypassController() {
      MethodContext.getContext().remove(BYPASS_MARKFORDELETE_CONTROLLER);
   }

   public static boolean isBypassMarkforDeleteController() {
      return (MethodContext.getContext().get(BYPASS_MARKFORDELETE_CONTROLLER) != null);
   }
}
