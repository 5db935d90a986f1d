package org.brarimex.foundation3.configuration;

import org.apache.commons.configuration.Configuration;

/**
 * An object whose settings come from a Configuration.
 */
public interface Configurable {
    /**
     * Called to hand the object its settings; each implementation decides which keys it reads.
     */
    void setConfiguration(Configuration configuration);
}
