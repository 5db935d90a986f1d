/*
 * Wraps an Aspose FontSetting so that callers can override its start index and length without
 * touching the setting itself. Until an override is set, each getter falls back to the wrapped
 * setting's own value, and the font always comes from the wrapped setting.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Font;
import com.aspose.cells.FontSetting;

public class FontSettingHolder {

    private FontSetting _fontSetting;

    /**
     * Null means no override. getStartIndex then reads the value from the wrapped setting, and the
     * same holds for _length.
     */
    private Integer _startIndex;

    private Integer _length;

    private FontSetting getFontSetting() {
        return _fontSetting;
    }

    protected Font getFont() {
        return getFontSetting().getFont();
    }

    protected int getLength() {
        // For example, after setLength(3) this returns 3, even if the wrapped setting reports 5.
        if (_length == null) {
            return getFontSetting().getLength();
        }

        return _length.intValue();
    }

    protected int getStartIndex() {
        if (_startIndex == null) {
            return getFontSetting().getStartIndex();
        }

        return _startIndex.intValue();
    }

    protected void setFontSetting(FontSetting fontSetting) {
        _fontSetting = fontSetting;
    }

    protected void setLength(int length) {
        _length = Integer.valueOf(length);
    }

    protected void setStartIndex(int startIndex) {
        _startIndex = Integer.valueOf(startIndex);
    }

}
