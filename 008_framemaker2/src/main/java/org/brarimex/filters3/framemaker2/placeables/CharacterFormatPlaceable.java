/*
 * Placeable that adds a character format name to what TypedPlaceable holds; the name stays null
 * until setCharacterFormatName is called, which CharacterFormatPlaceableType does for each
 * placeable it builds.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class CharacterFormatPlaceable extends TypedPlaceable {

  private String _characterFormatName;

  public CharacterFormatPlaceable(PlaceableClosingType openOrClose, String repetition, PlaceableTypeHolder type,
      String localizable) {
    super(openOrClose, repetition, type, localizable);
  }

  public String getCharacterFormatName() {
    return _characterFormatName;
  }

  public void setCharacterFormatName(String characterFormatName) {
    _characterFormatName = characterFormatName;
  }
}
