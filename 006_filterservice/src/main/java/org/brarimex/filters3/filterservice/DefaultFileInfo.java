/*
 * Holds a file's source and target locales as a mutable FileInfo; either locale may be null.
 */
package org.brarimex.filters3.filterservice;

import org.brarimex.foundation.locale.Locale;

public class DefaultFileInfo implements FileInfo {
    
    private Locale _sourceLocale;
    
    private Locale _targetLocale;
    
    /**
     * Leaves both locales null until the setters are called.
     */
    public DefaultFileInfo() {
    }
    
    /**
     * Stores the given locales as they are; null values are kept.
     */
    public DefaultFileInfo(Locale sourceLocale, Locale targetLocale) {
        this._sourceLocale = sourceLocale;
        this._targetLocale = targetLocale;
    }
    
    @Override
    public Locale getSourceLocale() {
        return _sourceLocale;
    }
    
    @Override
    public Locale getTargetLocale() {
        return _targetLocale;
    }
    
    public void setSourceLocale(Locale sourceLocale) {
        this._sourceLocale = sourceLocale;
    }
    
    public void setTargetLocale(Locale targetLocale) {
        this._targetLocale = targetLocale;
    }

}
