package wt.method;

final class MethodUtils {

    private MethodUtils() {}

    static String getTargetClassName(MethodArgs args) {
        return getTargetClassName(args.targetObject, args.targetClass);
    }

    static String getTargetClassName(Object target, String className) {
        if (target instanceof RemoteAccessProxy) {
            return ((RemoteAccessProxy) target).getRemoteInterfaceName();
        }
        return (target != null ? target.getClass().getName() : className);
    }
}
