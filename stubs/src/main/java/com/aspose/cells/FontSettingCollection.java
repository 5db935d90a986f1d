// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.List;

public class FontSettingCollection
{
    private final List<FontSetting> _settings;

    FontSettingCollection(List<FontSetting> settings)
    {
        _settings = settings;
    }

    public int getCount()
    {
        return _settings.size();
    }

    public FontSetting get(int index)
    {
        return _settings.get(index);
    }
}
