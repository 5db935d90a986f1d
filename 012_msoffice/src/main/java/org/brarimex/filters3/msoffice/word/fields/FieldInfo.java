/*
 * Holds the state gathered for one Word field while it is processed: the nodes collected for it,
 * its type, the last field start node, and flags for content, footnote content, movability and
 * validity. The node list and type have public getters; the flag getters and all setters are
 * package-private. FieldsHelper's fill methods append their collected nodes to this list.
 */
package org.brarimex.filters3.msoffice.word.fields;

import com.aspose.words.Node;

import java.util.ArrayList;
import java.util.List;

public class FieldInfo
{

    /**
     * The getter returns this list itself, so additions made through it build up here; it starts
     * empty and is never reassigned.
     */
    private List<Node> _collectedFieldNodes = new ArrayList<Node>();

    private boolean _collectContent = false;

    private int _filedType;

    private boolean _collectFootnoteContent;

    private Node _lastFieldStartNode;

    private boolean _movable = false;

    /**
     * Stays false until setValid is called.
     */
    private boolean _valid = false;

    public List<Node> getCollectedFieldNodes()
    {
        return _collectedFieldNodes;
    }

    public int getFiledType()
    {
        return _filedType;
    }

    Node getLastFieldStartNode()
    {
        return _lastFieldStartNode;
    }

    boolean isCollectFootnoteContent()
    {
        return _collectFootnoteContent;
    }

    boolean isCollectContent()
    {
        return _collectContent;
    }

    boolean isMovable()
    {
        return _movable;
    }

    boolean isValid()
    {
        return _valid;
    }

    void setCollectFootnoteContent(boolean collectFootnoteContent)
    {
        this._collectFootnoteContent = collectFootnoteContent;
    }

    void setCollectContent(boolean collectContent)
    {
        this._collectContent = collectContent;
    }

    void setFiledType(int filedType)
    {
        this._filedType = filedType;
    }

    void setLastFieldStartNode(Node lastFieldStartNode)
    {
        this._lastFieldStartNode = lastFieldStartNode;
    }

    void setMovable(boolean movable)
    {
        this._movable = movable;
    }

    void setValid(boolean valid)
    {
        this._valid = valid;
    }
}
