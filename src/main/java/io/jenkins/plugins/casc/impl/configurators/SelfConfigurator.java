/*
 * Configures the host's root object: each attribute of the jenkins mapping, its ${decrypt:...}
 * secrets resolved, is set through the root object's setter of the same name. A setter marked
 * @Restricted is refused or applied with a warning, as the run's ConfigurationContext says.
 */
package io.jenkins.plugins.casc.impl.configurators;

import io.jenkins.plugins.casc.ConfigurationContext;
import io.jenkins.plugins.casc.ConfiguratorException;
import io.jenkins.plugins.casc.model.Scalar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import jenkins.model.Jenkins;

import org.kohsuke.accmod.Restricted;

public class SelfConfigurator {

    public void configure(Map<String, Object> attributes, ConfigurationContext context)
            throws ConfiguratorException {
        Jenkins jenkins = Jenkins.get();
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            String name = attribute.getKey();
            String value = String.valueOf(attribute.getValue());
            Method setter = findSetter(name);
            if (setter.isAnnotationPresent(Restricted.class)) {
                if (context.isRejectRestricted()) {
                    throw new ConfiguratorException("Attribute 'jenkins." + name + "' is restricted");
                }
                context.warning(new Scalar(value), "Attribute 'jenkins." + name + "' is restricted");
            }
            try {
                setter.invoke(jenkins, context.resolve(value));
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new ConfiguratorException("Cannot set 'jenkins." + name + "'", e);
            }
        }
    }

    private static Method findSetter(String name) throws ConfiguratorException {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : Jenkins.class.getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == String.class) {
                return method;
            }
        }
        throw new ConfiguratorException("No configurator for attribute 'jenkins." + name + "'");
    }
}
