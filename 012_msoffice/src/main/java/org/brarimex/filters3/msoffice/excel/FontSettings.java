/*
 * Keeps an ordered list of FontSettingHolder runs. ExcelUtils.defaultFontFormat checks isEmpty
 * first, and then getFirstFont walks the runs by position through count and getByIndex until it
 * finds one whose font is not a symbol font.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.FontSetting;

import java.util.ArrayList;
import java.util.List;

public class FontSettings {

    private List<FontSettingHolder> _fontSettings = new ArrayList<>();

    protected FontSettings() {
    }

    private List<FontSettingHolder> getFontSettings() {
        return _fontSettings;
    }

    protected void addFontSetting(FontSettingHolder fontSettingHolder) {
        getFontSettings().add(fontSettingHolder);

    }

    protected void addFontSettings(FontSetting[] characters) {
        // A null array adds nothing and leaves the list unchanged.
        if (characters != null) {
            for (FontSetting fontSetting : characters) {
                // A fresh holder has no start or length override, so it reports the wrapped
                // setting's own values.
                FontSettingHolder fontSettingHolder = new FontSettingHolder();
                fontSettingHolder.setFontSetting(fontSetting);
                addFontSetting(fontSettingHolder);
            }
        }
    }

    protected int count() {
        return getFontSettings().size();
    }

    /**
     * Indices run from 0 to count() - 1, and the list's get throws IndexOutOfBoundsException
     * outside that range.
     */
    protected FontSettingHolder getByIndex(int richTextCounter) {
        return getFontSettings().get(richTextCounter);
    }

    /**
     * Checks if the list of font settings is empty.
     *
     * @return true, if there are no font settings available.
     */
    protected boolean isEmpty() {
        return count() < 1;
    }

}
