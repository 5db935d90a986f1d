/*
 * Holds an equation's unescaped content and its integer position, which are encoded into and
 * decoded from equation markers.
 */
package org.brarimex.filters3.msoffice.word;

public class EquationInfo {
    private String _content;

    private int _position;

    public EquationInfo(String content, int position) {
        _content = content;
        _position = position;
    }

    public String getContent() {
        return _content;
    }

    public int getPosition() {
        return _position;
    }
}
