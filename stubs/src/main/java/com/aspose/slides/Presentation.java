// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFNotesMaster;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xslf.usermodel.XSLFSlideMaster;

/**
 * A presentation read by POI's XMLSlideShow (.pptx and its macro, show and template kinds). The
 * node tree (slides, masters, layouts, notes, shapes, paragraphs, portions) works on the live XML,
 * so save writes every change back.
 */
public class Presentation implements IPresentation {
    final XMLSlideShow show;
    private Sheet.SlideCollection slides;
    private Sheet.MasterCollection masters;
    private DocumentProperties properties;
    /** Work to do before the package is written, e.g. putting back the XML of SmartArt data parts. */
    final List<Runnable> beforeSave = new ArrayList<Runnable>();

    public Presentation() {
        show = new XMLSlideShow();
    }

    public Presentation(InputStream stream) {
        show = open(stream);
    }

    public Presentation(String path) {
        try (InputStream in = new FileInputStream(path)) {
            show = open(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static XMLSlideShow open(InputStream stream) {
        try {
            byte[] data = IOUtils.toByteArray(stream);
            if (FileMagic.valueOf(data) != FileMagic.OOXML) {
                throw new IllegalArgumentException(
                        "The stand-in reads only Office Open XML presentations (.pptx, .pptm, .ppsx, .ppsm, .potx, .potm)");
            }
            return new XMLSlideShow(new ByteArrayInputStream(data));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ISlideCollection getSlides() {
        if (slides == null) {
            List<ISlide> list = new ArrayList<ISlide>();
            for (XSLFSlide s : show.getSlides()) {
                list.add(new Sheet.Slide(this, s));
            }
            slides = new Sheet.SlideCollection(list);
        }
        return slides;
    }

    @Override
    public IMasterSlideCollection getMasters() {
        if (masters == null) {
            List<IMasterSlide> list = new ArrayList<IMasterSlide>();
            for (XSLFSlideMaster m : show.getSlideMasters()) {
                List<ILayoutSlide> layouts = new ArrayList<ILayoutSlide>();
                for (XSLFSlideLayout l : m.getSlideLayouts()) {
                    layouts.add(new Sheet.Layout(this, l));
                }
                list.add(new Sheet.Master(this, m, new Sheet.LayoutCollection(layouts)));
            }
            masters = new Sheet.MasterCollection(list);
        }
        return masters;
    }

    @Override
    public IMasterNotesSlideManager getMasterNotesSlideManager() {
        final XSLFNotesMaster master = show.getNotesMaster();
        final IMasterNotesSlide notesMaster = master == null ? null : new Sheet.NotesMaster(this, master);
        return new IMasterNotesSlideManager() {
            public IMasterNotesSlide getMasterNotesSlide() {
                return notesMaster;
            }
        };
    }

    @Override
    public IDocumentProperties getDocumentProperties() {
        if (properties == null) {
            properties = new DocumentProperties(show.getProperties());
        }
        return properties;
    }

    /** 1 for the Office Open XML formats, the only ones read here. */
    @Override
    public int getSourceFormat() {
        return 1;
    }

    /** Writes the presentation in its own format: 3 pptx, 4 ppsx, 7 pptm, 9 ppsm, 10 potx, 11 potm. */
    public void save(OutputStream stream, int format) {
        switch (format) {
        case 3:
        case 4:
        case 7:
        case 9:
        case 10:
        case 11:
            try {
                for (Runnable r : beforeSave) {
                    r.run();
                }
                show.write(stream);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            break;
        default:
            throw new UnsupportedOperationException("The stand-in cannot write save format " + format);
        }
    }

    public void save(String path, int format) {
        try (OutputStream out = new FileOutputStream(path)) {
            save(out, format);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void save(OutputStream stream, int format, HtmlOptions options) {
        save(stream, format);
    }

    public void save(OutputStream stream, int[] slides, int format, HtmlOptions options) {
        save(stream, format);
    }

    public void dispose() {
        try {
            show.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
