/*
 * Calls a stored reflective Method on a stored target, passing the requested Class as the single
 * argument after DownloadLog's checkType runs on it.
 */
package rock.paper.scissors.download;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MethodInvoker extends DownloadLog {
    public final Method method;
    public final Object target;

    public MethodInvoker(Method method, Object target) {
        this.method = method;
        this.target = target;
    }

    @Override
    public final Object invokeFor(Class parameter) throws IllegalAccessException, InvocationTargetException {
        checkType(parameter);
        Object[] args = {parameter};
        // Exceptions thrown by the method arrive wrapped in InvocationTargetException.
        return method.invoke(target, args);
    }

}
