// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.util.List;
import org.apache.poi.xslf.usermodel.XSLFNotes;
import org.apache.poi.xslf.usermodel.XSLFSheet;
import org.apache.poi.xslf.usermodel.XSLFSlide;

/** A slide, master, layout, notes page or notes master: a POI sheet and its shapes. */
class Sheet {
    final Presentation presentation;
    final XSLFSheet sheet;
    private IShapeCollection shapes;

    Sheet(Presentation presentation, XSLFSheet sheet) {
        this.presentation = presentation;
        this.sheet = sheet;
    }

    public IShapeCollection getShapes() {
        if (shapes == null) {
            shapes = Shape.collection(this, sheet.getShapes());
        }
        return shapes;
    }

    static class Slide extends Sheet implements ISlide {
        Slide(Presentation presentation, XSLFSlide slide) {
            super(presentation, slide);
        }

        @Override
        public boolean getHidden() {
            return ((XSLFSlide) sheet).isHidden();
        }

        @Override
        public INotesSlideManager getNotesSlideManager() {
            final XSLFNotes notes = ((XSLFSlide) sheet).getNotes();
            final INotesSlide notesSlide = notes == null ? null : new Notes(presentation, notes);
            return new INotesSlideManager() {
                public INotesSlide getNotesSlide() {
                    return notesSlide;
                }
            };
        }

        @Override
        public int getSlideNumber() {
            return ((XSLFSlide) sheet).getSlideNumber();
        }
    }

    static class Master extends Sheet implements IMasterSlide {
        private final IMasterLayoutSlideCollection layouts;

        Master(Presentation presentation, XSLFSheet master, IMasterLayoutSlideCollection layouts) {
            super(presentation, master);
            this.layouts = layouts;
        }

        @Override
        public IMasterLayoutSlideCollection getLayoutSlides() {
            return layouts;
        }
    }

    static class Layout extends Sheet implements ILayoutSlide {
        Layout(Presentation presentation, XSLFSheet layout) {
            super(presentation, layout);
        }
    }

    static class Notes extends Sheet implements INotesSlide {
        Notes(Presentation presentation, XSLFSheet notes) {
            super(presentation, notes);
        }
    }

    static class NotesMaster extends Sheet implements IMasterNotesSlide {
        NotesMaster(Presentation presentation, XSLFSheet notesMaster) {
            super(presentation, notesMaster);
        }
    }

    static class SlideCollection extends NodeList<ISlide> implements ISlideCollection {
        SlideCollection(List<ISlide> items) {
            super(items);
        }
    }

    static class MasterCollection extends NodeList<IMasterSlide> implements IMasterSlideCollection {
        MasterCollection(List<IMasterSlide> items) {
            super(items);
        }
    }

    static class LayoutCollection extends NodeList<ILayoutSlide> implements IMasterLayoutSlideCollection {
        LayoutCollection(List<ILayoutSlide> items) {
            super(items);
        }
    }
}
