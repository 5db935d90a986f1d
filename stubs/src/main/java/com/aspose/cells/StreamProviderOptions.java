// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.io.OutputStream;

public class StreamProviderOptions
{
    private final String _defaultPath;
    private String _customPath;
    private OutputStream _stream;

    StreamProviderOptions(String defaultPath)
    {
        _defaultPath = defaultPath;
    }

    public String getDefaultPath()
    {
        return _defaultPath;
    }

    public void setCustomPath(String customPath)
    {
        _customPath = customPath;
    }

    public OutputStream getStream()
    {
        return _stream;
    }

    public void setStream(OutputStream stream)
    {
        _stream = stream;
    }
}
