// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationshipTypes;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Tells the format of a file from its content. Load formats: 1 ppt, 3 pptx, 4 ppsx, 6 potx, 7 pptm,
 * 8 ppsm, 9 potm, 255 unknown.
 */
public class PresentationFactory implements IPresentationFactory {
    private static final String ML = "application/vnd.openxmlformats-officedocument.presentationml.";
    private static final String MS = "application/vnd.ms-powerpoint.";

    @Override
    public IPresentationInfo getPresentationInfo(String file) {
        final int format = loadFormat(new File(file));
        return new IPresentationInfo() {
            public int getLoadFormat() {
                return format;
            }
        };
    }

    private static int loadFormat(File file) {
        try {
            FileMagic magic;
            try (InputStream in = FileMagic.prepareToCheckMagic(new java.io.FileInputStream(file))) {
                magic = FileMagic.valueOf(in);
            }
            if (magic == FileMagic.OLE2) {
                try (POIFSFileSystem fs = new POIFSFileSystem(file, true)) {
                    return fs.getRoot().hasEntry("PowerPoint Document") ? 1 : 255;
                }
            }
            if (magic != FileMagic.OOXML) {
                return 255;
            }
            OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ);
            try {
                PackagePart main = pkg.getPart(pkg.getRelationshipsByType(PackageRelationshipTypes.CORE_DOCUMENT)
                        .getRelationship(0));
                switch (main == null ? "" : main.getContentType()) {
                case ML + "presentation.main+xml":
                    return 3;
                case ML + "slideshow.main+xml":
                    return 4;
                case ML + "template.main+xml":
                    return 6;
                case MS + "presentation.macroEnabled.main+xml":
                    return 7;
                case MS + "slideshow.macroEnabled.main+xml":
                    return 8;
                case MS + "template.macroEnabled.main+xml":
                    return 9;
                default:
                    return 255;
                }
            } finally {
                pkg.revert();
            }
        } catch (IOException | RuntimeException | org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
            return 255;
        }
    }
}
