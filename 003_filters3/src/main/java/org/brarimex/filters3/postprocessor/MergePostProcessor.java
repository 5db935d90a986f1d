/*
 * Contract for steps run on a merged output file. The listener and configuration are set first,
 * then process receives the file name, target locale and IANA encoding.
 */
package org.brarimex.filters3.postprocessor;

import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;

public interface MergePostProcessor
{
    public void setListener(ProcessStatusListener listener);
    public void setConfiguration(Configuration config);
    public void process(String fileName, Locale targetLocale, String targetEncodingIana) throws IOException;
}
