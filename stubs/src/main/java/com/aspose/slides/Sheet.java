// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.util.List;

/** A slide, master, layout, notes page or notes master: a POI sheet (XSLF or HSLF) and its shapes. */
class Sheet {
    final Presentation presentation;
    final org.apache.poi.sl.usermodel.Sheet<?, ?> sheet;
    private IShapeCollection shapes;

    Sheet(Presentation presentation, org.apache.poi.sl.usermodel.Sheet<?, ?> sheet) {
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
        Slide(Presentation presentation, org.apache.poi.sl.usermodel.Slide<?, ?> slide) {
            super(presentation, slide);
        }

        @Override
        public boolean getHidden() {
            return ((org.apache.poi.sl.usermodel.Slide<?, ?>) sheet).isHidden();
        }

        @Override
        public INotesSlideManager getNotesSlideManager() {
            final org.apache.poi.sl.usermodel.Notes<?, ?> notes = ((org.apache.poi.sl.usermodel.Slide<?, ?>) sheet).getNotes();
            final INotesSlide notesSlide = notes == null ? null : new Notes(presentation, notes);
            return new INotesSlideManager() {
                public INotesSlide getNotesSlide() {
                    return notesSlide;
                }
            };
        }

        @Override
        public int getSlideNumber() {
            return ((org.apache.poi.sl.usermodel.Slide<?, ?>) sheet).getSlideNumber();
        }
    }

    static class Master extends Sheet implements IMasterSlide {
        private final IMasterLayoutSlideCollection layouts;

        Master(Presentation presentation, org.apache.poi.sl.usermodel.Sheet<?, ?> master, IMasterLayoutSlideCollection layouts) {
            super(presentation, master);
            this.layouts = layouts;
        }

        @Override
        public IMasterLayoutSlideCollection getLayoutSlides() {
            return layouts;
        }
    }

    static class Layout extends Sheet implements ILayoutSlide {
        Layout(Presentation presentation, org.apache.poi.sl.usermodel.Sheet<?, ?> layout) {
            super(presentation, layout);
        }
    }

    static class Notes extends Sheet implements INotesSlide {
        Notes(Presentation presentation, org.apache.poi.sl.usermodel.Sheet<?, ?> notes) {
            super(presentation, notes);
        }
    }

    static class NotesMaster extends Sheet implements IMasterNotesSlide {
        NotesMaster(Presentation presentation, org.apache.poi.sl.usermodel.Sheet<?, ?> notesMaster) {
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
