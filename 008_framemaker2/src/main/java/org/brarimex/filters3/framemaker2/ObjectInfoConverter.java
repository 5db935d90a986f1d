/*
 * Static helpers that build MIF element objects from the placeable info objects, one method per
 * kind. Each creates a new element and copies the info's values onto it through setters. The text
 * inset conversion also builds optional API client, flow, text and table parts, each only when the
 * info reports that it has that data. No state is kept between calls.
 */
package org.brarimex.filters3.framemaker2;

import java.util.List;

import org.brarimex.filters3.framemaker2.elements.ConditionalText;
import org.brarimex.filters3.framemaker2.elements.CrossReference;
import org.brarimex.filters3.framemaker2.elements.ElementAttribute;
import org.brarimex.filters3.framemaker2.elements.ElementBegin;
import org.brarimex.filters3.framemaker2.elements.InlineComponent;
import org.brarimex.filters3.framemaker2.elements.Marker;
import org.brarimex.filters3.framemaker2.elements.MarkerFactory;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.Variable;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInset;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetApiClient;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetFlow;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetTable;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetText;
import org.brarimex.filters3.framemaker2.placeables.ConditionalTextInfo;
import org.brarimex.filters3.framemaker2.placeables.CrossReferenceInfo;
import org.brarimex.filters3.framemaker2.placeables.ElementBeginInfo;
import org.brarimex.filters3.framemaker2.placeables.MarkerInfo;
import org.brarimex.filters3.framemaker2.placeables.TextInsetInfo;
import org.brarimex.filters3.framemaker2.placeables.VariableInfo;

public class ObjectInfoConverter
{
    /**
     * Adds each condition in list order. The list returned by getConditions must not be null,
     * since the loop dereferences it. The result is returned as MifObject rather than
     * ConditionalText.
     */
    public static MifObject convertToConditionalText(ConditionalTextInfo conditionalTextInfo)
    {
        ConditionalText conditionalText = new ConditionalText();
        List<String> conditions = conditionalTextInfo.getConditions();
        for (String condition : conditions)
        {
            conditionalText.addCondition(condition);
        }
        return conditionalText;
    }
    
    /**
     * Copies eleven values one-to-one, from the name and the update timestamp in seconds and
     * microseconds to the API client name and type.
     */
    public static CrossReference convertToCrossReference(CrossReferenceInfo crossReferenceInfo)
    {
        CrossReference crossReference = new CrossReference();
        crossReference.setName(crossReferenceInfo.getName());
        crossReference.setLastUpdateSeconds(crossReferenceInfo.getLastUpdateSeconds());
        crossReference.setLastUpdateMicroseconds(crossReferenceInfo.getLastUpdateMicroseconds());
        crossReference.setLocked(crossReferenceInfo.getLocked());
        crossReference.setSrcText(crossReferenceInfo.getSrcText());
        crossReference.setSrcIsElem(crossReferenceInfo.getSrcIsElem());
        crossReference.setSrcFile(crossReferenceInfo.getSrcFile());
        crossReference.setSrcElemNonUniqueId(crossReferenceInfo.getSrcElemNonUniqueId());
        crossReference.setAltText(crossReferenceInfo.getAltText());
        crossReference.setApiClientName(crossReferenceInfo.getApiClientName());
        crossReference.setApiClientType(crossReferenceInfo.getApiClientType());
        return crossReference;
    }
    
    /**
     * Copies nine scalar values, then adds each attribute in list order. A null attribute list
     * leaves the element with no added attributes.
     */
    public static ElementBegin convertToElementBegin(ElementBeginInfo elementBeginInfo)
    {
        ElementBegin elementBegin = new ElementBegin();
        elementBegin.setReferenced(elementBeginInfo.getReferenced());
        elementBegin.setTag(elementBeginInfo.getTag());
        elementBegin.setCollapsed(elementBeginInfo.getCollapsed());
        elementBegin.setSpecialCase(elementBeginInfo.getSpecialCase());
        elementBegin.setNamespace(elementBeginInfo.getNamespace());
        elementBegin.setBannerTextProcessed(elementBeginInfo.getBannerTextProcessed());
        elementBegin.setAttributeDisplay(elementBeginInfo.getAttributeDisplay());
        elementBegin.setDirection(elementBeginInfo.getDirection());
        elementBegin.setUserString(elementBeginInfo.getUserString());
        List<ElementAttribute> attributes = elementBeginInfo.getAttributes();
        if (attributes != null)
        {
            for (ElementAttribute elementAttribute : attributes)
            {
                elementBegin.addAttribute(elementAttribute);
            }
        }
        return elementBegin;
    }
    
    /**
     * Only the type is set; the component carries no other data from this conversion.
     */
    public static InlineComponent convertToInlineComponent(InlineComponent.InlineComponentType inlineComponentType)
    {
        InlineComponent inlineComponent = new InlineComponent();
        inlineComponent.setType(inlineComponentType);
        return inlineComponent;
    }
    
    /**
     * MarkerFactory picks the marker instance from the type name and text, and the separate type
     * value is then set on whatever instance it returned.
     */
    public static MifObject convertToMarker(MarkerInfo markerInfo)
    {
        Marker marker = MarkerFactory.createMarkerInstance(markerInfo.getTypeName(), markerInfo.getText());
        marker.setType(markerInfo.getType());
        return marker;
    }
    
    /**
     * The seven base values are always copied. The four optional parts are checked independently,
     * so any combination of API client, flow, text and table can be attached. A part whose
     * has-check is false is not created, and its setter on the inset is not called.
     */
    public static TextInset convertToTextInset(TextInsetInfo textInsetInfo)
    {
        TextInset textInset = new TextInset();
        textInset.setName(textInsetInfo.getName());
        textInset.setSrcFile(textInsetInfo.getSrcFile());
        textInset.setAutoUpdate(textInsetInfo.getAutoUpdate());
        textInset.setLastUpdateSeconds(textInsetInfo.getLastUpdateSeconds());
        textInset.setLastUpdateMicroseconds(textInsetInfo.getLastUpdateMicroseconds());
        textInset.setLocked(textInsetInfo.getLocked());
        textInset.setImportHint(textInsetInfo.getImportHint());

        if (textInsetInfo.hasApiClientInfo())
        {
            TextInsetApiClient apiClient = new TextInsetApiClient();
            apiClient.setName(textInsetInfo.getApiClientName());
            apiClient.setSource(textInsetInfo.getApiClientSource());
            apiClient.setType(textInsetInfo.getApiClientType());
            apiClient.setData(textInsetInfo.getApiClientData());
            textInset.setApiClient(apiClient);
        }
        // Flow part: six values, including the flags for removing format overrides and page
        // breaks.
        if (textInsetInfo.hasFlowInfo())
        {
            TextInsetFlow flow = new TextInsetFlow();
            flow.setFormatting(textInsetInfo.getFlowFormatting());
            flow.setMainFlow(textInsetInfo.getFlowMainFlow());
            flow.setPageSpace(textInsetInfo.getFlowPageSpace());
            flow.setName(textInsetInfo.getFlowName());
            flow.setFormatRemoveOverrides(textInsetInfo.getFlowFormatRemoveOverrides());
            flow.setFormatRemovePageBreaks(textInsetInfo.getFlowFormatRemovePageBreaks());
            textInset.setFlow(flow);
        }
        if (textInsetInfo.hasTextInfo())
        {
            TextInsetText text = new TextInsetText();
            text.setEolIsEop(textInsetInfo.getTextEolIsEop());
            text.setEncoding(textInsetInfo.getTextEncoding());
            textInset.setText(text);
        }
        // Table part: eight values, from the tag and row ordering to the separators, header rows
        // and encoding.
        if (textInsetInfo.hasTableInfo())
        {
            TextInsetTable table = new TextInsetTable();
            table.setTag(textInsetInfo.getTableTag());
            table.setIsByRow(textInsetInfo.getTableIsByRow());
            table.setNumCols(textInsetInfo.getTableNumCols());
            table.setSep(textInsetInfo.getTableSep());
            table.setNumSep(textInsetInfo.getTableNumSep());
            table.setNumHdrRows(textInsetInfo.getTableNumHdrRows());
            table.setHeadersEmpty(textInsetInfo.getTableHeadersEmpty());
            table.setEncoding(textInsetInfo.getTableEncoding());
            textInset.setTable(table);
        }
        return textInset;
    }
    
    /**
     * Only the name and locked state are copied.
     */
    public static Variable convertToVariable(VariableInfo variableInfo)
    {
        Variable variable = new Variable();
        variable.setName(variableInfo.getName());
        variable.setLocked(variableInfo.getLocked());
        return variable;
    }
}
