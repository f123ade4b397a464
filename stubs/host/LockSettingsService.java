package host;

import com.android.internal.widget.ILockSettings;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the system's lock settings service ("lock_settings"), which LockPatternUtils
 * reaches through ServiceManager and which no test host has. It keeps the values set through
 * setString, setBoolean and setLong per user and answers the matching getters; every other call
 * returns its type's empty value. The host registers it (Robolectric's
 * ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class, create())).
 */
public final class LockSettingsService {
    private LockSettingsService() {
    }

    public static ILockSettings create() {
        final Map<String, Object> values = new HashMap<>();
        return (ILockSettings) Proxy.newProxyInstance(ILockSettings.class.getClassLoader(),
            new Class<?>[] {ILockSettings.class}, (proxy, method, args) -> {
                String name = method.getName();
                if (name.matches("set(String|Boolean|Long)")) {
                    values.put(args[2] + "/" + args[0], args[1]);
                    return null;
                }
                if (name.matches("get(String|Boolean|Long)")) {
                    String key = args[2] + "/" + args[0];
                    return values.containsKey(key) ? values.get(key) : args[1];
                }
                if (name.equals("hashCode")) {
                    return System.identityHashCode(proxy);
                }
                if (name.equals("equals")) {
                    return proxy == args[0];
                }
                if (name.equals("toString")) {
                    return "LockSettingsService";
                }
                Class<?> type = method.getReturnType();
                if (type == boolean.class) {
                    return false;
                }
                if (type == int.class || type == long.class) {
                    return type == int.class ? (Object) 0 : (Object) 0L;
                }
                return null;
            });
    }
}
