/*
 * Holds the Simplified Chinese messages for errors and notices about supersede relations, each
 * tied by an RBEntry annotation to a String constant whose value equals its own name. The bundle
 * identity is given by RBUUID. Numbered placeholders such as {0} are filled with the arguments
 * supplied when a message is formatted.
 */
package wt.supersede;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Localized error/informational messages for supersede relations.
 */
@RBUUID("wt.supersede.supersedeResource")
public final class supersedeResource_zh_CN extends WTListResourceBundle {

  /**
   * Says {0} is already superseded by {1} and cannot be superseded again by the same part.
   */
  @RBEntry(" \"{0}\" 已由“{1}”取代，不能再由同一部件取代。")
  public static final String SUPERSEDE_LINK_NOT_UNIQUE="SUPERSEDE_LINK_NOT_UNIQUE";

  @RBEntry("被取代的集合输入无效。集合只能包含小版本化对象。")
  public static final String INVALID_SUPERSEDED_COLLECTION="INVALID_SUPERSEDED_COLLECTION";

  @RBEntry("输入无效。必须至少有一个被取代对象和一个取代对象。")
  public static final String INVALID_SUPERSEDE_ROLES="INVALID_SUPERSEDE_ROLES";

  @RBEntry("被取代对象“{0} {1}”不存在。")
  public static final String LOAD_SUPERSEDED_NOT_FOUND="LOAD_SUPERSEDED_NOT_FOUND";

  @RBEntry("取代对象“{0} {1}”不存在。")
  public static final String LOAD_SUPERSEDING_NOT_FOUND="LOAD_SUPERSEDING_NOT_FOUND";

  /**
   * Uses four placeholders, two per object: {0} {1} for the first object and {2} {3} for the
   * second.
   */
  @RBEntry("以下对象或其中之一不存在:“{0} {1}” / “{2} {3}”")
  public static final String SUPERSEDE_OBJECTS_NOT_FOUND="SUPERSEDE_OBJECTS_NOT_FOUND";

  @RBEntry("对象 \"{0}\" 和“{1}”之间不存在取代关系。")
  public static final String NO_SUPERSEDE_RELATION_BETWEEN_OBJECTS="NO_SUPERSEDE_RELATION_BETWEEN_OBJECTS";

   /**
    * Takes no arguments; it follows the individual errors listed before it.
    */
   @RBEntry("由于以上所列错误，因此未加载取代关系。")
  public static final String SUPERSEDE_RELATION_FAILED="SUPERSEDE_RELATION_FAILED";

  @RBEntry("不能用 \"{0}\"  取代自身。")
  public static final String CANNOT_SUPERSEDE_OBJECT_BY_ITSELF="CANNOT_SUPERSEDE_OBJECT_BY_ITSELF";

  /**
   * {0} names the object whose administrative lock blocks creating or changing the relation.
   */
  @RBEntry("不能创建或修改涉及 {0} 的取代关系，因为该对象已被管理锁定。")
  public static final String OBJECT_ADMIN_LOCKED="OBJECT_ADMIN_LOCKED";

}
