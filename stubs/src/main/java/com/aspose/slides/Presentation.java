// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.poi.hslf.usermodel.HSLFSlideMaster;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFNotesMaster;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xslf.usermodel.XSLFSlideMaster;

/**
 * A presentation read by POI: XMLSlideShow for .pptx and its macro, show and template kinds, where
 * the node tree (slides, masters, layouts, notes, shapes, paragraphs, portions) works on the live
 * XML; HSLFSlideShow for .ppt, whose text is handed out as DrawingML and written back on save (see
 * HslfText).
 */
public class Presentation implements IPresentation {
    final XMLSlideShow show;
    final HSLFSlideShow hslf;
    /** The hyperlinks of .ppt text, by the id their a:hlinkClick carries. */
    final Map<String, IHyperlink> hslfLinks = new HashMap<String, IHyperlink>();
    private Sheet.SlideCollection slides;
    private Sheet.MasterCollection masters;
    private DocumentProperties properties;
    /** Work to do before the package is written, e.g. putting back the XML of SmartArt data parts. */
    final List<Runnable> beforeSave = new ArrayList<Runnable>();

    /**
     * Starts with no slides, whereas a new presentation in Aspose Slides already holds one blank
     * slide.
     */
    public Presentation() {
        show = new XMLSlideShow();
        hslf = null;
    }

    public Presentation(InputStream stream) {
        this(read(stream));
    }

    public Presentation(String path) {
        this(read(path));
    }

    private Presentation(byte[] data) {
        try {
            FileMagic magic = FileMagic.valueOf(data);
            if (magic == FileMagic.OLE2) {
                hslf = new HSLFSlideShow(new ByteArrayInputStream(data));
                show = null;
            } else if (magic == FileMagic.OOXML) {
                show = new XMLSlideShow(new ByteArrayInputStream(data));
                hslf = null;
            } else {
                throw new IllegalArgumentException("Not a PowerPoint presentation");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] read(InputStream stream) {
        try {
            return stream.readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] read(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Keeps a hyperlink of .ppt text; gives the id its a:hlinkClick carries. */
    String hslfLink(IHyperlink link) {
        String id = "hslf" + (hslfLinks.size() + 1);
        hslfLinks.put(id, link);
        return id;
    }

    @Override
    public ISlideCollection getSlides() {
        if (slides == null) {
            List<ISlide> list = new ArrayList<ISlide>();
            for (org.apache.poi.sl.usermodel.Slide<?, ?> s : hslf != null ? hslf.getSlides() : show.getSlides()) {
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
            for (HSLFSlideMaster m : hslf != null ? hslf.getSlideMasters() : new ArrayList<HSLFSlideMaster>()) {
                list.add(new Sheet.Master(this, m, new Sheet.LayoutCollection(new ArrayList<ILayoutSlide>())));
            }
            for (XSLFSlideMaster m : show != null ? show.getSlideMasters() : new ArrayList<XSLFSlideMaster>()) {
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
        final XSLFNotesMaster master = show == null ? null : show.getNotesMaster();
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
            properties = show != null ? new DocumentProperties(show.getProperties())
                    : new DocumentProperties(hslf.getSummaryInformation(), hslf.getDocumentSummaryInformation());
        }
        return properties;
    }

    /** 0 for .ppt, 1 for the Office Open XML formats. */
    @Override
    public int getSourceFormat() {
        return hslf != null ? 0 : 1;
    }

    /** Writes the presentation in its own format: 0 ppt, 3 pptx, 4 ppsx, 7 pptm, 9 ppsm, 10 potx, 11 potm. */
    public void save(OutputStream stream, int format) {
        // Writes only in the format the file was read in and throws for any other; Aspose Slides
        // also converts, for example a .ppt saved as pptx, and renders formats such as PDF.
        boolean ppt = hslf != null && format == 0;
        boolean ooxml = show != null && (format == 3 || format == 4 || format == 7 || format >= 9 && format <= 11);
        if (!ppt && !ooxml) {
            throw new UnsupportedOperationException("The stand-in cannot write save format " + format);
        }
        try {
            for (Runnable r : beforeSave) {
                r.run();
            }
            if (ppt) {
                hslf.write(stream);
            } else {
                show.write(stream);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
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
        // Ignores the options and writes the presentation file as above, so an HTML save throws
        // here, where Aspose Slides writes HTML.
        save(stream, format);
    }

    public void save(OutputStream stream, int[] slides, int format, HtmlOptions options) {
        // Ignores the slide list and writes every slide, where Aspose Slides writes only the
        // slides it names.
        save(stream, format);
    }

    public void dispose() {
        try {
            if (show != null) {
                show.close();
            } else {
                hslf.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
