/*
 * A standalone group placeable that, when constructed, concatenates the text of its content
 * holders into one string. Each call to getPlaceableIterator re-parses that string through
 * OfficeGroupPlaceableType into bookmark start and end placeables. That parsing uses the static
 * counter and open-bookmark list of OfficeGroupPlaceableType, so its results depend on all earlier
 * parsing across instances.
 */
package org.brarimex.filters3.msoffice.common;

import java.util.Iterator;
import java.util.List;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class OfficeGroupPlaceable extends TypedPlaceable {	
	
	private String _contentString;
	private OfficeGroupPlaceableType _officeGroupPlaceableType;  
		
	public OfficeGroupPlaceable(PlaceableContentBuilder.PlaceableContent content, String index) {
		super(PlaceableClosingType.STANDALONE, content, PlaceableTypeHolder.createInstance(OfficeGroupPlaceableType.GROUP_PLACEABLE_TYPE), index);		
		_officeGroupPlaceableType = new OfficeGroupPlaceableType();
		// Built only after super(...) has received the content, since it reads the holders through
		// the inherited getTextHolderIterator.
		_contentString = createContentStringFromPlacableContent(content); 
		}
	
	/**
	 * Each call parses afresh, so a second call on the same placeable advances the shared index
	 * again and can report as an end a bookmark that came out as a start the first time.
	 */
	public Iterator<TextHolder> getPlaceableIterator(){		
			return new TextHolderIterator();				
	}
	
	private String createContentStringFromPlacableContent(PlaceableContentBuilder.PlaceableContent content) {
		StringBuilder contentString = new StringBuilder("");
		Iterator<TextHolder> iterator = getTextHolderIterator().iterator();
		
		while (iterator.hasNext()) {		
			TextHolder holder = iterator.next();
			contentString.append(holder.getText());
		}
		return contentString.toString();
	}
	
	private String getContentString() {
		return _contentString;
	}
	
	private OfficeGroupPlaceableType getOfficeGroupPlaceableType() {
		return _officeGroupPlaceableType;
	}
	
	/**
	 * Acts as both Iterable and Iterator: iterator() returns this same object, so a for-each loop
	 * over it can run only once.
	 */
	public class TextHolderIterator implements Iterable<TextHolder>, Iterator<TextHolder> {

		private Iterator<TextHolder> _textHolderIterator;		
		private List<TextHolder> _textHolders;		
		
		private TextHolderIterator() {		
			_textHolders = getOfficeGroupPlaceableType().getPlaceableContents(getContentString());
			_textHolderIterator = _textHolders.iterator();			
		}
		
		@Override
		public boolean hasNext() {
			return _textHolderIterator.hasNext();
		}

		@Override
		public Iterator<TextHolder> iterator() {		
			return this;
		}

		@Override
		public TextHolder next() {
			return _textHolderIterator.next();
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}		
	}	
}
