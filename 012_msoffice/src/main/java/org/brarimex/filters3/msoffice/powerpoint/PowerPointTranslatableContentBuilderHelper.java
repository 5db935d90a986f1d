/*
 * Turns PowerPoint text effects (link, inner and outer shadow, reflection, underline, outline,
 * glow, text fill, character spacing) into paired opening and closing placeables, and writes field
 * placeables and standalone links directly. Each handle method bumps the shared placeable counter
 * for the placeable index. An opening takes a fresh rid, stores it in the reference-id map under a
 * per-kind key and sets that kind's started flag. The matching closing reads the same rid back
 * from the map so the pair shares one reference id. Paired placeables are queued in the placeables
 * order handler, which is flushed into the content builder before direct content or by
 * writePlaceables.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IField;

import java.util.Map;

import org.brarimex.filters3.msoffice.common.TranslatableContentBuilderHelper;
import org.brarimex.filters3.msoffice.powerpoint.placeables.CharacterSpacingPlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * The counter, rid source, reference-id map, order handler, content builder and first-content flag
 * all come from the superclass, and every method here reads or changes them.
 */
public class PowerPointTranslatableContentBuilderHelper extends TranslatableContentBuilderHelper {
	
	/**
	 * Each started flag is true from its kind's opening call until its closing call. It is a
	 * single boolean per kind, so only one open placeable of each kind is tracked at a time, and a
	 * second opening overwrites the rid stored for that kind.
	 */
	private boolean _powerpointLinkStarted;
	private boolean _powerpointInnerShadowStarted;
	private boolean _powerpointOuterShadowStarted;
	private boolean _powerpointReflectionStarted;
	private boolean _powerpointUnderlineStarted;

	private boolean _powerpointOutlineStarted;

	private boolean _powerpointGlowStarted;

	private boolean _powerpointTextFillStarted;
	
	private boolean _characterSpacingStarted;

	private boolean isCharacterSpacingStarted() {
		return _characterSpacingStarted;
	}

	private boolean isPowerpointGlowStarted() {
		return _powerpointGlowStarted;
	}

	private boolean isPowerpointInnerShadowStarted() {
		return _powerpointInnerShadowStarted;
	}
	
	private boolean isPowerpointLinkStarted() {
		return _powerpointLinkStarted;
	}
	
	private boolean isPowerpointOuterShadowStarted() {
		return _powerpointOuterShadowStarted;
	}
	
	private boolean isPowerpointOutlineStarted() {
		return _powerpointOutlineStarted;
	}
	
	private boolean isPowerpointReflectionStarted() {
		return _powerpointReflectionStarted;
	}
	
	private boolean isPowerpointTextFillStarted() {
		return _powerpointTextFillStarted;
	}
	
	private boolean isPowerpointUnderlineStarted() {
		return _powerpointUnderlineStarted;
	}
	
	private void setCharacterSpacingStarted(boolean characterSpacingStarted) {
		this._characterSpacingStarted = characterSpacingStarted;
	}

	private void setPowerpointGlowStarted(boolean powerpointGlowStarted) {
		_powerpointGlowStarted = powerpointGlowStarted;
	}

	private void setPowerpointInnerShadowStarted(boolean powerpointInnerShadowStarted) {
		_powerpointInnerShadowStarted = powerpointInnerShadowStarted;
	}

	private void setPowerpointLinkStarted(boolean powerpointLinkStarted) {
		_powerpointLinkStarted = powerpointLinkStarted;
	}

	private void setPowerpointOuterShadowStarted(boolean powerpointOuterShadowStarted) {
		_powerpointOuterShadowStarted = powerpointOuterShadowStarted;
	}

	private void setPowerpointOutlineStarted(boolean powerpointOutlineStarted) {
		this._powerpointOutlineStarted = powerpointOutlineStarted;
	}

	private void setPowerpointReflectionStarted(boolean powerpointReflectionStarted) {
		_powerpointReflectionStarted = powerpointReflectionStarted;
	}

	private void setPowerpointTextFillStarted(boolean started) {
		this._powerpointTextFillStarted = started;
	}

	private void setPowerpointUnderlineStarted(boolean powerpointUnderlineStarted) {
		_powerpointUnderlineStarted = powerpointUnderlineStarted;
	}

	/**
	 * Runs the superclass closing first, then closes every PowerPoint kind still flagged as open,
	 * in this fixed order rather than the reverse of the order they were opened in. Each closing
	 * call resets its own flag, so running this twice adds nothing the second time.
	 */
	@Override
	protected void closeOpenedPlaceables() {
		super.closeOpenedPlaceables();
		
		// Link, shadow and reflection closings get a new, empty info object, because the closing
		// placeable only needs the rid stored when the link or effect was opened.
		if (isPowerpointLinkStarted()) {
			handlePowerPointLinkPlaceable(new PowerPointLinkInfo(), PowerPointLinkPlaceableType.CLOSE_POWERPOINT_LINK);
		}
		
		if( isPowerpointInnerShadowStarted() ) {
			handlePowerPointInnerShadowPlaceable(new PowerPointInnerShadowInfo(), false );
		}
		if( isPowerpointOuterShadowStarted() ) {
			handlePowerPointOuterShadowPlaceable(new PowerPointOuterShadowInfo(), false );
		}
		if( isPowerpointReflectionStarted() ) {
			handlePowerPointReflectionPlaceable(new PowerPointReflectionInfo(), false );
		}
		// The underline type's createPlaceable builds the opening text from the info even for a
		// closing, so it must get a non-null instance here; the closing text itself is fixed.
		if( isPowerpointUnderlineStarted() ) {
			handlePowerPointUnderlinePlaceable(new PowerPointUnderlineInfo(), false );
		}
		// Outline, glow, text fill and character spacing are closed with a null info or value.
		if( isPowerpointOutlineStarted() ) {
			handlePowerPointOutlinePlaceable(null,false);
		}
		if( isPowerpointGlowStarted() ) {
			handlePowerPointGlowPlaceable(null,false);
		}
		if( isPowerpointTextFillStarted() ) {
			handlePowerPointTextFillPlaceable(null,false);
		}
		if( isCharacterSpacingStarted() ) {
			handleCharacterSpacingPlaceable(null,false);
		}
		
		
	}
	
	

	/**
	 * Flushes any queued opening and closing placeables into the content builder first, so they
	 * land before the field. It then adds the field placeable, built from the field's type and its
	 * content, and clears the first-content flag.
	 */
	void addPowerPointFieldPlaceable(IField field, String content) {
		// The counter is incremented before it is read, so a counter at 4 gives index "5".
		incrementPlaceableCounter();
		String index = String.valueOf(getPlaceableCounter());
		getPlaceablesOrderHandler().writePlaceables(getContentBuilder(),isWritingFirstContent());
		getContentBuilder().addPlaceable(
				PowerPointFieldPlaceableType.getInstance().createPlaceable(field.getType(), content, index));		
		setWritingFirstContent(false);
	}
	
	
	
	
	
	/**
	 * The spacing value is only used when opening. The rid is stored under
	 * "x-powerpointCharacterSpacing" and reused by the matching closing.
	 */
	void handleCharacterSpacingPlaceable(Float characterSpacingValue,boolean open) {
		TypedPlaceable typedPlaceable = null;
		
		incrementPlaceableCounter();
		String index = String.valueOf(getPlaceableCounter());
		Map<String, String> referenceIdMap = getReferenceIdMap();

		if (open) {
			String rid = String.valueOf(getIncrementedRid());
			typedPlaceable = CharacterSpacingPlaceableType.getInstance().createOpeningPlaceable(characterSpacingValue, index);
			typedPlaceable.setReferenceId(rid);
			referenceIdMap.put("x-powerpointCharacterSpacing", rid);
			setCharacterSpacingStarted(true);
			getPlaceablesOrderHandler().addOpeningPlaceable(typedPlaceable);
		} else {
			// The closing placeable is built from the index alone, so the value argument is
			// ignored and may be null.
			typedPlaceable = CharacterSpacingPlaceableType.getInstance().createClosingPlaceable(index);
			String rid = referenceIdMap.get("x-powerpointCharacterSpacing");
			typedPlaceable.setReferenceId(rid);
			setCharacterSpacingStarted(false);
			getPlaceablesOrderHandler().addClosingPlaceable(typedPlaceable);
		}

	}
	
	
	/**
	 * Same open/close pairing as the other effects, with the rid kept under "x-powerpointGlow".
	 * The info is passed to both the opening and the closing placeable.
	 */
	void handlePowerPointGlowPlaceable(GlowEffectInfo glowEffectInfo, boolean glowStart) {
		TypedPlaceable typedPlaceable = null;
		
		incrementPlaceableCounter();
		String index = String.valueOf(getPlaceableCounter());
		Map<String, String> referenceIdMap = getReferenceIdMap();
		
		if (glowStart) {
			String rid = String.valueOf(getIncrementedRid());
			typedPlaceable = PowerPointGlowPlaceableType.OPEN_POWERPOINT_GLOW.createPlaceable(glowEffectInfo, index);
			typedPlaceable.setReferenceId(rid);
			referenceIdMap.put("x-powerpointGlow", rid);
			setPowerpointGlowStarted(true);
			getPlaceablesOrderHandler().addOpeningPlaceable(typedPlaceable);
		} else {
			typedPlaceable = PowerPointGlowPlaceableType.CLOSE_POWERPOINT_GLOW
					.createPlaceable(glowEffectInfo, index);
			String rid = referenceIdMap.get("x-powerpointGlow");
			typedPlaceable.setReferenceId(rid);
			setPowerpointGlowStarted(false);
			getPlaceablesOrderHandler().addClosingPlaceable(typedPlaceable);
		}
	}
	
	
	
	/**
	 * Opening stores a new rid under "x-powerpointInnerShadow" and closing reuses it. If no
	 * opening was recorded, the closing gets whatever the map holds for that key, or null if the
	 * key is absent.
	 */
	void handlePowerPointInnerShadowPlaceable(PowerPointInnerShadowInfo shadowInfo, boolean shadowStart) {
		TypedPlaceable typedPlaceable = null;
		
		incrementPlaceableCounter();
		String index = String.valueOf(getPlaceableCounter());
		
		Map<String, String> referenceIdMap = getReferenceIdMap();

		if (shadowStart) {
			String rid = String.valueOf(getIncrementedRid());
			typedPlaceable = PowerPointInnerShadowPlaceableType.OPEN_POWERPOINT_INNER_SHADOW.createPlaceable(shadowInfo, index);
			typedPlaceable.setReferenceId(rid);
			referenceIdMap.put("x-powerpointInnerShadow", rid);
			setPowerpointInnerShadowStarted(true);
			getPlaceablesOrderHandler().addOpeningPlaceable(typedPlaceable);
		} else {
			typedPlaceable = PowerPointInnerShadowPlaceableType.CLOSE_POWERPOINT_INNER_SHADOW.createPlaceable(shadowInfo, index);
			String rid = referenceIdMap.get("x-powerpointInnerShadow");
			typedPlaceable.setReferenceId(rid);
			setPowerpointInnerShadowStarted(false);
			getPlaceablesOrderHandler().addClosingPlaceable(typedPlaceable);
		}
	}
	
	
	
	
	/**
	 * OPEN and CLOSE are paired through the "x-powerpointLink" rid and queued in the order
	 * handler. STANDALONE is neither paired nor flagged, and is written straight to the content
	 * builder.
	 */
	void handlePowerPointLinkPlaceable(PowerPointLinkInfo linkInfo, PowerPointLinkPlaceableType powerPointLinkPlaceableType) {

		TypedPlaceable typedPlaceable = null;
		
		incrementPlaceableCounter();
		String index = String.valueOf(getPlaceableCounter());
		Map<String, String> referenceIdMap = getReferenceIdMap();

		switch (powerPointLinkPlaceableType) {
			case OPEN_POWERPOINT_LINK: {

				String rid = String.valueOf(getIncrementedRid());
				typedPlaceable = PowerPointLinkPlaceableType.OPEN_POWERPOINT_LINK.createPlaceable(linkInfo, index);
				typedPlaceable.setReferenceId(rid);
				referenceIdMap.put("x-powerpointLink", rid);
				setPowerpointLinkStarted(true);
				getPlaceablesOrderHandler().addOpeningPlaceable(typedPlaceable);
				
				break;
			}

			case CLOSE_POWERPOINT_LINK: {
				
				String rid = referenceIdMap.get("x-powerpointLink");
				typedPlaceable = PowerPointLinkPlaceableType.CLOSE_POWERPOINT_LINK.createPlaceable(linkInfo, index);
				typedPlaceable.setReferenceId(rid);
				setPowerpointLinkStarted(false);
				getPlaceablesOrderHandler().addClosingPlaceable(typedPlaceable);
				
				break;
			}

			// Gets no reference id and does not touch the link started flag. Pending queued
			// placeables are flushed first, so a standalone link still follows any effect opened
			// before it.
			case STANDALONE_POWERPOINT_LINK:
				
				typedPlaceable = PowerPointLinkPlaceableType.STANDALONE_POWERPOINT_LINK.createPlaceable(linkInfo, index);
				getPlaceablesOrderHandler().writePlaceables(getContentBuilder(),isWritingFirstContent());
				getContentBuilder().addPlaceable(typedPlaceable);
				setWritingFirstContent(false);
				
				break;

			// Any other constant still uses up one counter value, because the counter was
			// incremented before the switch.
			default:
				break;
		}
	}

	
	/**
	 * Opening and closing are paired through the rid stored under "x-powerpointOuterShadow".
	 */
	void handlePowerPointOuterShadowPlaceable(PowerPointOuterShadowInfo shadowInfo, boolean shadowStart) {
		TypedPlaceable typedPlaceable = null;
		
		incrementPlaceableCounter();
		String index = String.valueOf(getPlaceableCounter());
		
		Map<String, String> referenceIdMap = getReferenceIdMap();
		
		if (shadowStart) {
			String rid = String.valueOf(getIncrementedRid());
			typedPlaceable = PowerPointOuterShadowPlaceableType.OPEN_POWERPOINT_OUTER_SHADOW.createPlaceable(shadowInfo, index);
			typedPlaceable.setReferenceId(rid);
			referenceIdMap.put("x-powerpointOuterShadow", rid);
			setPowerpointOuterShadowStarted(true);
			getPlaceablesOrderHandler().addOpeningPlaceable(typedPlaceable);
		} else {
			typedPlaceable = PowerPointOuterShadowPlaceableType.CLOSE_POWERPOINT_OUTER_SHADOW.createPlaceable(shadowInfo, index);
			String rid = referenceIdMap.get("x-powerpointOuterShadow");
			typedPlaceable.setReferenceId(rid);
			setPowerpointOuterShadowStarted(false);
			getPlaceablesOrderHandler().addClosingPlaceable(typedPlaceable);
		}
	}

	
	/**
	 * Opening and closing are paired through the rid stored under "x-powerpointOutline". The
	 * outline info is passed through to both placeables.
	 */
	void handlePowerPointOutlinePlaceable(AbstractPortionOutlineInfo outlineInfo, boolean outlineStart) {
		TypedPlaceable typedPlaceable = null;
		
		incrementPlaceableCounter();
		String index = String.valueOf(getPlaceableCounter());
		Map<String, String> referenceIdMap = getReferenceIdMap();
		
		if(outlineStart) {
			String rid = String.valueOf(getIncrementedRid());
			typedPlaceable = PowerPointOutlinePlaceableType.OPEN_POWERPOINT_OUTLINE.createPlaceable(outlineInfo, index);
			typedPlaceable.setReferenceId(rid);
			referenceIdMap.put("x-powerpointOutline", rid);
			setPowerpointOutlineStarted(true);
			getPlaceablesOrderHandler().addOpeningPlaceable(typedPlaceable);
		}else {
			typedPlaceable = PowerPointOutlinePlaceableType.CLOSE_POWERPOINT_OUTLINE.createPlaceable(outlineInfo, index);
			String rid = referenceIdMap.get("x-powerpointOutline");
			typedPlaceable.setReferenceId(rid);
			setPowerpointOutlineStarted(false);
			getPlaceablesOrderHandler().addClosingPlaceable(typedPlaceable);
		}
	}

	
	/**
	 * Opening and closing are paired through the rid stored under "x-powerpointReflection".
	 */
	void handlePowerPointReflectionPlaceable(PowerPointReflectionInfo reflectionInfo, boolean reflectionStart) {
		TypedPlaceable typedPlaceable = null;
		
		incrementPlaceableCounter();
		String index = String.valueOf(getPlaceableCounter());
		Map<String, String> referenceIdMap = getReferenceIdMap();
		
		if (reflectionStart) {
			String rid = String.valueOf(getIncrementedRid());
			typedPlaceable = PowerPointReflectionPlaceableType.OPEN_POWERPOINT_REFLECTION.createPlaceable(reflectionInfo, index);
			typedPlaceable.setReferenceId(rid);
			referenceIdMap.put("x-powerpointReflection", rid);
			setPowerpointReflectionStarted(true);
			getPlaceablesOrderHandler().addOpeningPlaceable(typedPlaceable);
		} else {
			typedPlaceable = PowerPointReflectionPlaceableType.CLOSE_POWERPOINT_REFLECTION.createPlaceable(reflectionInfo, index);
			String rid = referenceIdMap.get("x-powerpointReflection");
			typedPlaceable.setReferenceId(rid);
			setPowerpointReflectionStarted(false);
			getPlaceablesOrderHandler().addClosingPlaceable(typedPlaceable);
		}
	}
	
	
	/**
	 * Opening and closing are paired through the rid stored under "x-powerpointTextFill".
	 */
	void handlePowerPointTextFillPlaceable(TextFillInfo textFillInfo, boolean textFillStart) {
		TypedPlaceable typedPlaceable = null;
		
		incrementPlaceableCounter();
		String index = String.valueOf(getPlaceableCounter());
		Map<String, String> referenceIdMap = getReferenceIdMap();
		
		if (textFillStart) {
			String rid = String.valueOf(getIncrementedRid());
			typedPlaceable = PowerPointTextFillPlaceableType.OPEN_POWERPOINT_TEXTFILL.createPlaceable(textFillInfo, index);
			typedPlaceable.setReferenceId(rid);
			referenceIdMap.put("x-powerpointTextFill", rid);
			setPowerpointTextFillStarted(true);
			getPlaceablesOrderHandler().addOpeningPlaceable(typedPlaceable);
		} else {
			typedPlaceable = PowerPointTextFillPlaceableType.CLOSE_POWERPOINT_TEXTFILL
					.createPlaceable(textFillInfo, index);
			String rid = referenceIdMap.get("x-powerpointTextFill");
			typedPlaceable.setReferenceId(rid);
			setPowerpointTextFillStarted(false);
			getPlaceablesOrderHandler().addClosingPlaceable(typedPlaceable);
		}
	}
	
	
	/**
	 * The map key comes from type(), which returns the same "x-powerpointUnderline" string for
	 * both enum constants, so the opening and closing read and write one shared entry.
	 */
	void handlePowerPointUnderlinePlaceable(PowerPointUnderlineInfo underlineInfo, boolean underlineStart) {
		TypedPlaceable typedPlaceable = null;
		
		incrementPlaceableCounter();
		String index = String.valueOf(getPlaceableCounter());
		Map<String, String> referenceIdMap = getReferenceIdMap();

		if (underlineStart) {
			String rid = String.valueOf(getIncrementedRid());
			typedPlaceable = PowerPointUnderlinePlaceableType.OPEN_POWERPOINT_UNDERLINE.createPlaceable(underlineInfo, index);
			typedPlaceable.setReferenceId(rid);
			referenceIdMap.put(PowerPointUnderlinePlaceableType.OPEN_POWERPOINT_UNDERLINE.type(), rid);
			setPowerpointUnderlineStarted(true);
			getPlaceablesOrderHandler().addOpeningPlaceable(typedPlaceable);
		} else {
			typedPlaceable = PowerPointUnderlinePlaceableType.CLOSE_POWERPOINT_UNDERLINE.createPlaceable(underlineInfo, index);
			String rid = referenceIdMap.get(PowerPointUnderlinePlaceableType.CLOSE_POWERPOINT_UNDERLINE.type());
			typedPlaceable.setReferenceId(rid);
			setPowerpointUnderlineStarted(false);
			getPlaceablesOrderHandler().addClosingPlaceable(typedPlaceable);
		}
	}
	
	

	/**
	 * Flushes the queued placeables into the content builder and clears the first-content flag, so
	 * the next flush is not treated as the first content.
	 */
	void writePlaceables() {
		
		getPlaceablesOrderHandler().writePlaceables(getContentBuilder(),isWritingFirstContent());
		setWritingFirstContent(false);

	}
	
	

}
