// Stand-in for the io.geewit utility library, which no registry serves.
package io.geewit.core.utils.reflection;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;

/**
 * Stand-in for the utility library's bean property copier.
 */
public final class BeanUtils {

    private BeanUtils() {
    }

    /**
     * Copies every readable property of source whose value is not null onto the writable property
     * of target with the same name and a type that accepts the value; other target properties stay
     * as they are.
     */
    public static void copyProperties(Object source, Object target) {
        try {
            Map<String, Method> writers = new HashMap<>();
            for (PropertyDescriptor pd : beanInfo(target.getClass()).getPropertyDescriptors()) {
                if (pd.getWriteMethod() != null) {
                    writers.put(pd.getName(), pd.getWriteMethod());
                }
            }
            for (PropertyDescriptor pd : beanInfo(source.getClass()).getPropertyDescriptors()) {
                Method reader = pd.getReadMethod();
                Method writer = writers.get(pd.getName());
                if (reader == null || writer == null) {
                    continue;
                }
                Object value = reader.invoke(source);
                if (value != null && ClassUtils.isAssignable(value.getClass(), writer.getParameterTypes()[0])) {
                    writer.invoke(target, value);
                }
            }
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException ex) {
            throw new IllegalStateException("cannot copy properties of " + source.getClass().getName()
                + " to " + target.getClass().getName(), ex);
        }
    }

    private static BeanInfo beanInfo(Class<?> type) throws IntrospectionException {
        return Introspector.getBeanInfo(type, Object.class);
    }
}
