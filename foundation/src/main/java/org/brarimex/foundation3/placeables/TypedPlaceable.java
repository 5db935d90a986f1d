package org.brarimex.foundation3.placeables;

/**
 * A placeable with a type (the XLIFF ctype), an optional reference id pairing an opening placeable
 * with its closing one, and the texts a translator sees for it.
 */
public class TypedPlaceable extends UniversalPlaceable {

    private PlaceableTypeHolder _type;
    private String _referenceId;
    private String _equivText;
    private String _displayText;
    private boolean _isolated;
    private boolean _required;

    public TypedPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent content,
            PlaceableTypeHolder type, String index) {
        super(closingType, content, index);
        _type = type;
    }

    public TypedPlaceable(PlaceableClosingType closingType, String text, PlaceableTypeHolder type, String index) {
        this(closingType, new PlaceableContentBuilder.PlaceableContent(text), type, index);
    }

    /**
     * A placeable without content (written as x, bx or ex).
     */
    public TypedPlaceable(PlaceableClosingType closingType, PlaceableTypeHolder type, String index) {
        // The cast selects the PlaceableContent constructor over the String one;
        // UniversalPlaceable turns the null into empty content.
        this(closingType, (PlaceableContentBuilder.PlaceableContent) null, type, index);
    }

    public boolean isOpeningTag() {
        return getClosingType() == PlaceableClosingType.OPEN;
    }

    public boolean isClosingTag() {
        return getClosingType() == PlaceableClosingType.CLOSE;
    }

    public boolean isStandalone() {
        return getClosingType() == PlaceableClosingType.STANDALONE;
    }

    /**
     * @return true when the placeable has no content (no code text and no sub)
     */
    public boolean isEmpty() {
        // Relies on content never being null, which UniversalPlaceable ensures.
        return getContent().isEmpty();
    }

    /**
     * @return true when the placeable stands for no code of the document; none of the placeables
     *         this model builds or reads is such a one
     */
    public boolean isFake() {
        return false;
    }

    /**
     * @param required true when the placeable must be kept in the translation
     */
    public void setRequired(boolean required) {
        _required = required;
    }

    public PlaceableTypeHolder getType() {
        return _type;
    }

    public String getReferenceId() {
        return _referenceId;
    }

    public void setReferenceId(String referenceId) {
        // XliffInlineWriter and PhantomTagConverter pair an opening with a closing by this id.
        // Changing it on one side unpairs them.
        _referenceId = referenceId;
    }

    public String getEquivText() {
        return _equivText;
    }

    public void setEquivText(String equivText) {
        _equivText = equivText;
    }

    public String getDisplayText() {
        return _displayText;
    }

    public void setDisplayText(String displayText) {
        _displayText = displayText;
    }

    /**
     * @return true when the placeable was added as an isolated one (its partner is in another
     *         segment)
     */
    public boolean isIsolated() {
        return _isolated;
    }

    public void setIsolated(boolean isolated) {
        // The partner is not checked. A standalone placeable with the flag is still written as x
        // or ph.
        _isolated = isolated;
    }

    /**
     * @return the XLIFF 1.2 element the placeable is written as: it when isolated; ph, bpt or ept
     *         when it has content; x, bx or ex when it has none
     */
    public String getTagName() {
        return getPlaceableTagName().tagName();
    }

    public PlaceableTagName getPlaceableTagName() {
        // Standalone placeables have no partner, so isolation does not apply to them.
        if (_isolated && getClosingType() != PlaceableClosingType.STANDALONE) {
            return PlaceableTagName.IT;
        }
        // For example, an opening with code text gives bpt, and the same opening without content
        // gives bx.
        boolean empty = getContent().isEmpty();
        switch (getClosingType()) {
        case OPEN:
            return empty ? PlaceableTagName.BX : PlaceableTagName.BPT;
        case CLOSE:
            return empty ? PlaceableTagName.EX : PlaceableTagName.EPT;
        default:
            // Covers STANDALONE and any other closing type.
            return empty ? PlaceableTagName.X : PlaceableTagName.PH;
        }
    }
}
