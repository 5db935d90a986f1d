/*
 * Emits revision start and end objects into the word-object stream as nodes are visited.
 * setDocumentRevisions(Document) loads the document's insertion, deletion, format,
 * style-definition and moving revisions. handle is then called per node: it finds the revisions
 * whose parent is that node, closes open ones whose group does not continue, and opens new groups.
 * Within a segment only one start object is current; competing starts are marked skipPlaceable and
 * their end objects copy that flag. reset clears per-segment state but keeps the loaded revisions,
 * which handleOldRevisions later accepts or rejects.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Document;
import com.aspose.words.Footnote;
import com.aspose.words.Node;
import com.aspose.words.Revision;
import com.aspose.words.RevisionType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RevisionHandler {

    private static final Log _logger = LogFactory.getLog(RevisionHandler.class);

    /**
     * Revisions that have a start object but no end object yet; getOpenRevisions returns this live
     * list.
     */
    private LinkedList<Revision> openRevisions;

    public LinkedList<Revision> getOpenRevisions() {
        return openRevisions;
    }

    /**
     * Start object whose placeable is kept; null when none is open in the segment.
     */
    private WordObject currentWordObject = null;

    private ArrayList<Revision> _documentRevisions;

    /**
     * Every start object created since the last reset, searched when matching end objects.
     */
    private List<WordObject> segmentRevisions;

    public RevisionHandler() {
        _documentRevisions = new ArrayList<Revision>();

        this.openRevisions = new LinkedList<Revision>();
        this.segmentRevisions = new ArrayList<WordObject>();
    }

    public void handle(WordObjectsCollector wordObjectsCollector, Node node) {
        LinkedList<Revision> newRevisions = findRevision(node);
        // Closing runs first, so a group that stops at this node ends before new groups start.
        closeRevisions(wordObjectsCollector, newRevisions);
        openRevisions(wordObjectsCollector, newRevisions);
    }

    private void openRevisions(WordObjectsCollector wordObjectsCollector, LinkedList<Revision> newRevisions) {
        LinkedList<Revision> currentOpenRevisions = getOpenRevisions();

        for (Revision newRevision : newRevisions) {
            // A revision whose group is already open continues it, so no second start object is
            // written.
            if (!currentOpenRevisions.isEmpty() && isOpenRevision(newRevision, currentOpenRevisions))
                continue;

            WordObject wordObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.REVISION_START);
            wordObject.setRevision(newRevision);
            wordObjectsCollector.addToWordObjects(wordObject);
            currentOpenRevisions.add(newRevision);
            trackWordObject(wordObject);
        }
    }

    private void trackWordObject(WordObject wordObject) {
        getSegmentRevisions().add(wordObject);
        WordObject current = getCurrentWordObject();
        if (current == null) {
            setCurrentWordObject(wordObject);
            return;
        }
        Revision newRev = wordObject.getRevision();
        Revision curRev = current.getRevision();
        // Example: current dated 10:00 and new dated 10:05 give isNewer, so the old start is
        // skipped and the new one becomes current; at equal times the new one wins only with
        // revision type 1, otherwise it is skipped itself.
        boolean isNewer = curRev.getDateTime().before(newRev.getDateTime());
        boolean sameTimeDeletionWins = (curRev.getDateTime().equals(newRev.getDateTime())
                && newRev.getRevisionType() == 1);
        if (isNewer || sameTimeDeletionWins) {
            current.setSkipPlaceable(true);
            setCurrentWordObject(wordObject);
        } else {
            wordObject.setSkipPlaceable(true);
        }
    }

    private void updateWordObject(WordObject wordObject) {
        Revision newRevision = wordObject.getRevision();
        for (WordObject tracked : getSegmentRevisions()) {
            // Matched by reference to the revision stored on the start object.
            if (tracked.getRevision() != newRevision)
                continue;
            wordObject.setSkipPlaceable(tracked.skipPlaceable());
            WordObject current = getCurrentWordObject();
            // Clearing the current object lets the next start become current without being
            // compared to a closed revision.
            if (current != null && current.getRevision() == newRevision) {
                setCurrentWordObject(null);
            }
            break;
        }
    }

    private void closeRevisions(WordObjectsCollector wordObjectsCollector, LinkedList<Revision> newRevisions) {
        LinkedList<Revision> closedRevisions = new LinkedList<Revision>();
        LinkedList<Revision> currentOpenRevisions = getOpenRevisions();

        for (Revision openRevision : currentOpenRevisions) {
            // Groups are compared by reference, so an open revision stays open while any revision
            // on this node shares its group.
            if (!isRevisionContinuous(openRevision, newRevisions)) {
                WordObject wordObject = WordObject.createWordObjectInstance(WordObject.WordObjectType.REVISION_END);
                wordObject.setRevision(openRevision);
                wordObjectsCollector.addToWordObjects(wordObject);
                closedRevisions.add(openRevision);
                updateWordObject(wordObject);
            }
        }

        // Removal happens after the loop because removing from the list while iterating it would
        // throw ConcurrentModificationException.
        currentOpenRevisions.removeAll(closedRevisions);

    }

    private boolean isRevisionContinuous(Revision openRevision, LinkedList<Revision> newRevisions) {
        boolean isRevisionContinuous = false;
        for (Revision newRevision : newRevisions) {
            if (openRevision.getGroup() == newRevision.getGroup())
                isRevisionContinuous = true;
        }

        return isRevisionContinuous;
    }

    private boolean isOpenRevision(Revision newRevision, LinkedList<Revision> openRevisions) {
        for (Revision openRevision : openRevisions) {
            if (newRevision.getGroup() == openRevision.getGroup())
                return true;
        }

        return false;
    }

    public void setDocumentRevisions(Document document) throws Exception {
        ArrayList<Revision> documentRevisions = getDocumentRevisions();

        if (document.hasRevisions()) {
            for (Revision revision : document.getRevisions()) {
                int revisionType = revision.getRevisionType();
                switch (revisionType) {
                case RevisionType.INSERTION:
                case RevisionType.DELETION:
                case RevisionType.FORMAT_CHANGE:
                case RevisionType.STYLE_DEFINITION_CHANGE:
                case RevisionType.MOVING:
                    documentRevisions.add(revision);
                }

            }
        }

        for (Revision revision : documentRevisions) {
            int revisionType = revision.getRevisionType();
            // Format and style-definition changes are accepted at load time, while they remain in
            // the list.
            if ((revisionType == RevisionType.FORMAT_CHANGE) || (revisionType == RevisionType.STYLE_DEFINITION_CHANGE)) {
                revision.accept();
            }
        }

    }

    private LinkedList<Revision> findRevision(Node node) {
        ArrayList<Revision> documentRevisions = getDocumentRevisions();
        LinkedList<Revision> nodeRevisions = new LinkedList<Revision>();

        for (Revision revision : documentRevisions) {
            // Linear scan comparing each revision's parent node with equals; returns an empty list
            // when none match.
            if (revision.getParentNode().equals(node))
                nodeRevisions.add(revision);
        }

        return nodeRevisions;
    }

    ArrayList<Revision> getDocumentRevisions() {
        return _documentRevisions;
    }

    void handleOldRevisions() {
        for (Revision revision : getDocumentRevisions()) {
            // Failures are logged per revision, so one failure does not stop the rest from being
            // processed.
            try {
                if (revision.getRevisionType() == RevisionType.MOVING) {
                    if (WordUtils.isMovingToRevision(revision))
                        revision.accept();
                    else
                        revision.reject();
                }
                revision.accept();

            } catch (Exception e) {
                _logger.info(String.format(Messages.getString("RevisionHandler.0"), e.getMessage())); //$NON-NLS-1$
            }
        }
    }

    void reset() {
        // Starts a new segment; the loaded document revisions are kept.
        this.openRevisions = new LinkedList<Revision>();
        this.currentWordObject = null;
        this.segmentRevisions = new ArrayList<WordObject>();
    }

    void updateDocumentRevisions(AllWordObjects allWordObjects) {
        WordObjects inlineObjects = allWordObjects.getInlineWordObjects();

        // Only for non-translatable inline content: revisions on its shapes are dropped from the
        // list, so later findRevision calls and handleOldRevisions no longer see them.
        if (!inlineObjects.isTranslatable()) {
            List<WordObject> wordObjects = inlineObjects.getWordObjects();
            for (WordObject object : wordObjects) {
                switch (object.getObjectType()) {
                case SHAPE:
                case SHAPE_END:
                    LinkedList<Revision> revisions = findRevision(object.getShape());

                    for (Revision revision : revisions)
                        getDocumentRevisions().removeIf(item -> Objects.equals(item, revision));

                }
            }
        }
    }

    public void updateDocumentRevisions(Footnote footnote) {
        // Drops the footnote's own revisions from the list in the same way.
        LinkedList<Revision> revisions = findRevision(footnote);

        for (Revision revision : revisions)
            getDocumentRevisions().removeIf(item -> Objects.equals(item, revision));

    }

    private WordObject getCurrentWordObject() {
        return currentWordObject;
    }

    private void setCurrentWordObject(WordObject currentWordObject) {
        this.currentWordObject = currentWordObject;
    }

    public List<WordObject> getSegmentRevisions() {
        return segmentRevisions;
    }

    public void setSegmentRevisions(List<WordObject> segmentRevisions) {
        this.segmentRevisions = segmentRevisions;
    }

    public void setDocumentRevisions(ArrayList<Revision> documentRevisions) {
        this._documentRevisions = documentRevisions;
    }

}
