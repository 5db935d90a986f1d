/*
 * Creates post-processors by name. The name is looked up as a key in the merged configuration,
 * whose value is a class name, and that class is built through its no-argument constructor. The
 * returned object has no listener or configuration yet, so the caller must set them before
 * process.
 */
package org.brarimex.filters3.postprocessor;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.configuration.SystemConfigurable;

public class PostProcessorFactory extends SystemConfigurable
{
    public PostProcessorFactory()
    {
        super("properties/converter/postprocessor.properties");
    }
    public PostProcessorFactory(Configuration systemConfig)
    {
        super(systemConfig);
    }
    public MergePostProcessor getPostProcessor(String type, Configuration userConfig)
    {
        Configuration config = mergeConfigs(userConfig);
        String clazz = config.getString(type);
        if (StringUtils.isEmpty(clazz))
        {
            throw new RuntimeException("Unknown postprocessor name `" + type + "', see postprocessor.properties");
        }
        try
        {
            return (MergePostProcessor) Class.forName(clazz).newInstance();
        }
        catch (Throwable ex)
        {
            // A missing class, a class that is not a MergePostProcessor or a failing constructor
            // all give this same message.
            throw new RuntimeException("Unknown postprocessor class `" + clazz + "', see postprocessor.properties");
        }
    }
}
