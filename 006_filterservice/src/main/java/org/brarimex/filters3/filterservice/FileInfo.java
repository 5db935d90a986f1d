/*
 * Exposes the source and target locales of a file.
 */
package org.brarimex.filters3.filterservice;

import org.brarimex.foundation.locale.Locale;

public interface FileInfo {
    
    public Locale getSourceLocale();
    
    public Locale getTargetLocale();

}
