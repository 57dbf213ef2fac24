/*
 * Stand-in for the platform: calls a method of another app's service, here the stand-in class
 * kd.hr.<appId>.mservice.<serviceName> in this process.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            // cloudId is ignored here, while the platform uses it with appId to route the call;
            // this stub only loads a local class.
            Class<?> service = Class.forName("kd.hr." + appId + ".mservice." + serviceName);
            Method method = Arrays.stream(service.getMethods())
                    .filter(one -> one.getName().equals(methodName) && one.getParameterCount() == params.length)
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(serviceName + "." + methodName));
            return method.invoke(service.getDeclaredConstructor().newInstance(), params);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

}
