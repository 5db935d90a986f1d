// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

/** Hands out the streams an export writes its attached files to. */
public interface IStreamProvider
{
    void initStream(StreamProviderOptions options) throws Exception;

    void closeStream(StreamProviderOptions options) throws Exception;
}
