/*
 * Decides, for each resource the slides library meets during export, whether it stays in the
 * output or is written to a file, and supplies that file's name and link. SVG images stay inline.
 * Every other resource advances a shared counter and is named from that counter and its extension;
 * getUrl then links it and saveExternal writes it. Both of those calls read the name stored under
 * the current counter value, so they must follow the getObjectStoringLocation call for the same
 * resource. The images folder must be set before saving, and also before getUrl when no alias is
 * set.
 */
package org.brarimex.filters3.msoffice.powerpoint.htmlpreview.impl;

import com.aspose.slides.ILinkEmbedController;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;

public class LinkEmbedController implements ILinkEmbedController {
    private static final String FILE_SEPARATOR = System.getProperty("file.separator"); //$NON-NLS-1$

    private static final String IMAGE_CONTENT_TYPE = "image/svg+xml"; //$NON-NLS-1$
    private static final String RESOURCE_NAME_TEMPLATE = "%d.%s"; //$NON-NLS-1$

    /**
     * Names of external resources keyed by their counter value; entries are never removed, so one
     * instance numbers resources across a whole export.
     */
    private Map<Integer, String> _resourceNames = new HashMap<>();
    /**
     * Last number handed out; it starts at 0, so the first external resource gets 1.
     */
    private MutableInt _resourceCounter = new MutableInt(0);
    /**
     * Empty until setImagesFolder is called; checkImagesFolder rejects this empty value.
     */
    private String _imagesFolder = ""; //$NON-NLS-1$
    private String _imagesFolderAlias = ""; //$NON-NLS-1$

    /**
     * SVG images are kept in the document; every other resource gets a new
     * numbered file name and is stored externally.
     */
    @Override
    public int getObjectStoringLocation(int id, byte[] entityData, String semanticName, String contentType,
            String recomendedExtension) {
        switch (contentType) {
            case IMAGE_CONTENT_TYPE:
                return 1;
            default:
                // Example: a first resource with extension png raises the counter from 0 to 1 and
                // is named 1.png; the next resource becomes 2 with its own extension.
                getResourceCounter().increment();
                int resourceId = getResourceCounter().intValue();
                getResourceNames().put(resourceId, String.format(RESOURCE_NAME_TEMPLATE, resourceId, recomendedExtension));
                return 0;
        }
    }

    /**
     * Returns the url of the most recently named external resource.
     */
    @Override
    public String getUrl(int id, int referrer) {
        return createResourceUrl(_resourceNames.get(getResourceCounter().intValue()));
    }

    /**
     * Writes the data of the most recently named external resource into the
     * images folder.
     */
    @Override
    public void saveExternal(int id, byte[] entityData) {
        try {
            checkImagesFolder();
            // The folder already ends in the separator, so plain concatenation gives a path such
            // as /out/img/1.png on a system whose separator is /.
            final File outputFile = new File(getImagesFolder() + _resourceNames.get(getResourceCounter().intValue()));
            FileUtils.writeByteArrayToFile(outputFile, entityData);
        } catch (IOException e) {
            throw new RuntimeException(String.format(Messages.getString("LinkEmbedController.0"), getImagesFolder()), e); //$NON-NLS-1$
        }
    }

    public void setImagesFolder(String imagesFolder) {
        // Blank or null folders are rejected; a valid folder always ends with the platform
        // separator after this.
        if (StringUtils.isNotBlank(imagesFolder)) {
            _imagesFolder = appendFileSeparator(imagesFolder);
        } else {
            throw new IllegalArgumentException(Messages.getString("LinkEmbedController.1")); //$NON-NLS-1$
        }
    }

    public void setImagesFolderAlias(String imagesFolderAlias) {
        if (imagesFolderAlias != null) {
            // An empty alias stays empty so that createResourceUrl falls back to the images
            // folder; any other alias gets a trailing separator, as the folder does.
            _imagesFolderAlias = imagesFolderAlias.isEmpty() ? imagesFolderAlias : appendFileSeparator(imagesFolderAlias);
        } else {
            throw new IllegalArgumentException(Messages.getString("LinkEmbedController.2")); //$NON-NLS-1$
        }
    }

    private String appendFileSeparator(String path) {
        if (!path.endsWith(FILE_SEPARATOR)) {
            return path + FILE_SEPARATOR;
        }
        return path;
    }

    private void checkImagesFolder() {
        if (StringUtils.isBlank(getImagesFolder())) {
            throw new RuntimeException(Messages.getString("LinkEmbedController.3")); //$NON-NLS-1$
        }
    }

    private String createResourceUrl(String resourceName) {
        final String imagesFolderAlias = getImagesFolderAlias();
        // Example: alias img/ and name 3.gif give img/3.gif; with an empty alias and folder /out/
        // the url is /out/3.gif.
        if (StringUtils.isNotEmpty(imagesFolderAlias)) {
            return imagesFolderAlias + resourceName;
        } else {
            checkImagesFolder();
            return getImagesFolder() + resourceName;
        }
    }

    private String getImagesFolder() {
        return _imagesFolder;
    }

    private String getImagesFolderAlias() {
        return _imagesFolderAlias;
    }

    private MutableInt getResourceCounter() {
        return _resourceCounter;
    }

    private Map<Integer, String> getResourceNames() {
        return _resourceNames;
    }
}
