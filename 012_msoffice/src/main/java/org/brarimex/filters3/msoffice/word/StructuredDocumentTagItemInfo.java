/*
 * Mutable pair of integers for a structured document tag item, a position and a position within a
 * list, set by the constructor and changeable through setters.
 */
package org.brarimex.filters3.msoffice.word;

public class StructuredDocumentTagItemInfo
{
    private int _position;
    private int _positionInList;

    public StructuredDocumentTagItemInfo(int position, int positionInList)
    {
      _position = position;
      _positionInList = positionInList;
    }

    public int getPosition()
    {
      return _position;
    }

    public int getPositionInList()
    {
      return _positionInList;
    }

    public void setPosition(int position)
    {
      _position = position;
    }

    public void setPositionInList(int positionInLIst)
    {
      _positionInList = positionInLIst;
    }
  }
