/*
 * Chinese (zh_CN) message bundle for container-move conflict resolution, whose entries are looked
 * up by the string keys "0" and "1".
 */
package wt.dataops.containermove.conflictResolution;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.dataops.containermove.conflictResolution.conflictResolutionResource")
public final class conflictResolutionResource_zh_CN extends WTListResourceBundle
{

    public conflictResolutionResource_zh_CN()
    {
    }

    /**
     * The {0} placeholder receives the resolution type for which no resolver was found.
     */
    @RBEntry("未找到解决方案类型 \"{0}\" 的解决者。")
    public static final String RESOLVER_NOT_FOUND = "0";

    @RBEntry("无效的解决方案。解决方案的类型应是 MoveConflictResolution。")
    public static final String INVALID_RESOLUTION = "1";

}
