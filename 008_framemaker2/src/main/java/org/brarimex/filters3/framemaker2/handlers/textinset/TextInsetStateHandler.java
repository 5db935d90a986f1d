/*
 * Decides which paragraphs lie inside a text inset and collects them in order. handleCurrentState
 * records a text-inset start or end marker. markParagraph then either collects the paragraph or
 * carries that marker over into a global state. resetCurrentState clears the marker so the next
 * paragraph starts without one.
 */
package org.brarimex.filters3.framemaker2.handlers.textinset;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.elements.Paragraph;

public class TextInsetStateHandler
{

    private enum State {
        OPEN, CLOSE
    }

    /**
     * Only grows over the handler's lifetime and is returned by reference.
     */
    private List<Paragraph> _textInsetParagraphs = new ArrayList<Paragraph>();

    private State _globalState;

    private State _currentState;

    public List<Paragraph> getTextInsetParagraphs()
    {
        return _textInsetParagraphs;
    }

    /**
     * Object types other than the two text-inset markers leave the current state unchanged.
     */
    public void handleCurrentState( MifObjectType mifObjectType )
    {
        if ( mifObjectType == MifObjectType.TEXT_INSET )
        {
            setCurrentState( State.OPEN );
        }
        else if ( mifObjectType == MifObjectType.TEXT_INSET_END )
        {
            setCurrentState( State.CLOSE );
        }
    }

    public void markParagraph( Paragraph paragraph )
    {
        State globalState = getGlobalState();

        State currentState = getCurrentState();

        // A paragraph is collected only when it has no marker of its own and an earlier marker
        // left the global state OPEN. Example: A carries a start marker, so the global state
        // becomes OPEN and A is not collected. B has no marker and is collected. C carries an end
        // marker, so the global state becomes CLOSE and C is not collected.
        if ( currentState == null )
        {
            if ( globalState == State.OPEN )
            {
                getTextInsetParagraphs().add( paragraph );
                return;
            }
        }

        // Also runs when there is no marker and the global state is not OPEN. In that case the
        // global state becomes null, which has the same effect as CLOSE.
        setGlobalState( currentState );
    }

    public void resetCurrentState()
    {
        _currentState = null;
    }

    private State getCurrentState()
    {
        return _currentState;
    }

    private State getGlobalState()
    {
        return _globalState;
    }

    private void setCurrentState( State currentState )
    {
        _currentState = currentState;
    }

    private void setGlobalState( State state )
    {
        _globalState = state;
    }
}
