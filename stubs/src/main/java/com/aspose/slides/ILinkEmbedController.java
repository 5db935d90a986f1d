// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface ILinkEmbedController {
    int getObjectStoringLocation(int id, byte[] entityData, String semanticName, String contentType,
            String recomendedExtension);

    String getUrl(int id, int referrer);

    void saveExternal(int id, byte[] entityData);
}
