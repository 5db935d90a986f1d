/*
 * Mirrors revision start and end markers onto an Aspose document while it is being written.
 * Non-deletion revisions switch revision tracking on under their author, while a deletion collects
 * the runs written inside it and, at its end, removes them with tracking on under the deletion
 * author so they become tracked deletions. setRevisionInfo must be called before each start
 * marker, since handleRevision reads it. The author of an open non-deletion revision is kept so
 * tracking can be restored after a deletion and paused or resumed through stopTrack and
 * startTrack.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Document;
import com.aspose.words.Node;
import com.aspose.words.Run;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.RevisionInfo;

public class RevisionAlignHelper {

    private final Document _document;
    private RevisionInfo _revisionInfo;

    private boolean _trackingNodesForDelete;
    private List<Node> _nodesForDelete;

    private String currentDeletionRevisionRid;

    private String _currentAuthor, _deletionAuthor;

    public RevisionAlignHelper(Document document) {
        _document = document;
    }

    public String getCurrentAuthor() {
        return _currentAuthor;
    }

    private void setCurrentAuthor(String author) {
        _currentAuthor = author;
    }

    public String getCurrentDeletionRevisionRid() {
        return currentDeletionRevisionRid;
    }

    public void setCurrentDeletionRevisionRid(String currentDeletionRevisionRid) {
        this.currentDeletionRevisionRid = currentDeletionRevisionRid;
    }

    /**
     * Runs are kept only between a deletion's start and end; at any other time the call does
     * nothing.
     */
    public void addNodesForDelete(Run run) {
        if (isTrackingNodesForDelete()) {
            getNodesForDelete().add(run);
        }
    }

    private Document getDocument() {
        return _document;
    }

    private List<Node> getNodesForDelete() {
        return _nodesForDelete;
    }

    private RevisionInfo getRevisionInfo() {
        return _revisionInfo;
    }

    public void setRevisionInfo(RevisionInfo revisionInfo) {
        _revisionInfo = revisionInfo;
    }

    private void initNodesList() {
        _nodesForDelete = new ArrayList<Node>();
    }

    private boolean isTrackingNodesForDelete() {
        return _trackingNodesForDelete;
    }

    private void setTrackingNodesForDelete(boolean trackingNodesForDelete) {
        _trackingNodesForDelete = trackingNodesForDelete;
    }

    void handleRevision(boolean revisionStart, String referenceId) {
        RevisionInfo revisionInfo = getRevisionInfo();
        Document document = getDocument();
        if (revisionStart) {
            if (!revisionInfo.getRevisionTypeValue().equals("DELETION")) {
                document.startTrackRevisions(revisionInfo.getAuthor());
                setCurrentAuthor(revisionInfo.getAuthor());
            } else {
                setCurrentDeletionRevisionRid(referenceId);
                setDeletionAuthor(revisionInfo.getAuthor());
                setTrackingNodesForDelete(true);
                initNodesList();
            }

        } else {
            // An end whose id matches the open deletion closes that deletion; any other end is
            // treated as closing the tracked non-deletion revision.
            if (referenceId.equals(getCurrentDeletionRevisionRid())) {
                removeAlignedDeletionRevisionNodes();
                setTrackingNodesForDelete(false);
            } else {
                document.stopTrackRevisions();
                resetCurrentAuthor();
            }

        }
    }

    private void resetCurrentAuthor() {
        // Set to empty rather than null; startTrack, stopTrack and
        // removeAlignedDeletionRevisionNodes all treat empty as no author.
        _currentAuthor = "";
    }

    private void removeAlignedDeletionRevisionNodes() {
        Document document = getDocument();
        document.startTrackRevisions(getDeletionAuthor());
        for (Node node : getNodesForDelete()) {
            node.remove();
        }
        // Restores tracking for a non-deletion revision still open around the deletion, or
        // switches tracking off when there is none.
        if (StringUtils.isNotEmpty(getCurrentAuthor())) {
            document.startTrackRevisions(getCurrentAuthor());
        } else {
            document.stopTrackRevisions();
        }

    }

    /**
     * Acts only when a non-deletion author is set, so calls outside such a revision leave tracking
     * as it is.
     */
    void startTrack() {
        if (getCurrentAuthor() != null && !getCurrentAuthor().isEmpty()) {
            getDocument().startTrackRevisions(getCurrentAuthor());
        }
    }

    void stopTrack() {
        if (getCurrentAuthor() != null && !getCurrentAuthor().isEmpty()) {
            getDocument().stopTrackRevisions();
        }
    }

    private String getDeletionAuthor() {
        return _deletionAuthor;
    }

    private void setDeletionAuthor(String author) {
        _deletionAuthor = author;
    }

}
