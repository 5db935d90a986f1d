package org.brarimex.foundation3.configuration;

import java.net.URL;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Base for classes with system defaults (a properties file on the class path) that user settings
 * override.
 */
public class SystemConfigurable {
    private Configuration systemConfiguration;
    private Configuration configuration;

    /**
     * Starts with empty system defaults.
     */
    public SystemConfigurable() {
        this(new BaseConfiguration());
    }

    /**
     * Loads the system defaults from a properties resource; a missing resource gives empty
     * defaults.
     *
     * @param resource the class-path resource, for example "properties/inx/inxfilter.properties"
     */
    public SystemConfigurable(String resource) {
        // The resource is looked up through the loader of the runtime class, which may be a
        // subclass.
        URL url = getClass().getClassLoader().getResource(resource);
        if (url == null) {
            systemConfiguration = new BaseConfiguration();
            return;
        }
        try {
            // A resource that exists but cannot be read is an unchecked failure, unlike a missing
            // one.
            systemConfiguration = new PropertiesConfiguration(url);
        } catch (ConfigurationException ex) {
            throw new RuntimeException("Cannot read " + resource + ": " + ex.getMessage(), ex);
        }
    }

    public SystemConfigurable(Configuration systemConfiguration) {
        this.systemConfiguration = systemConfiguration;
    }

    public Configuration getSystemConfiguration() {
        return systemConfiguration;
    }

    public void setSystemConfiguration(Configuration systemConfiguration) {
        this.systemConfiguration = systemConfiguration;
    }

    /**
     * Sets the user settings; getConfiguration then gives them merged over the system defaults.
     */
    public void setConfiguration(Configuration userConfiguration) {
        // The merge holds the system configuration set at this moment. A later
        // setSystemConfiguration has no effect on it until setConfiguration is called again.
        configuration = mergeConfigs(userConfiguration);
    }

    /**
     * @return the settings in force: the merged ones, or the system defaults before
     *         setConfiguration
     */
    public Configuration getConfiguration() {
        return configuration != null ? configuration : systemConfiguration;
    }

    /**
     * @return the user settings over the system defaults: a key the user sets wins, the others
     *         come from the defaults. A null user configuration gives the defaults.
     */
    protected Configuration mergeConfigs(Configuration userConfiguration) {
        CompositeConfiguration result = new CompositeConfiguration();
        if (userConfiguration != null) {
            // The user configuration is added first so its keys win: CompositeConfiguration asks
            // its parts in the order they were added.
            result.addConfiguration(userConfiguration);
        }
        if (systemConfiguration != null) {
            result.addConfiguration(systemConfiguration);
        }
        return result;
    }
}
