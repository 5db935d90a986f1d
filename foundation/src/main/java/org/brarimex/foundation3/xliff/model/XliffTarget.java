package org.brarimex.foundation3.xliff.model;

import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The target of a segment with its state, state qualifier, phase and match score (XLIFF attributes
 * of the target element; the score and the secondary-TM flag are TXLF attributes).
 */
public class XliffTarget extends AbstractXliffContent {
  private static final String SCORE = "score";
  private static final String SECONDARY = "secondary";
  /**
   * phase-name is a plain XLIFF attribute with no namespace, unlike score and secondary, which go
   * through the TXLF helpers.
   */
  private static final QName PHASE_NAME = QName.get("phase-name");

  XliffTarget(XliffSegment segment, Element element) {
    super(segment, element, TranslatableContentType.SEGMENT);
  }

  public void updateState(XliffTargetStateEnum state) {
    // A null state is passed on as null, not as a string.
    TxlfXml.setAttribute(getElement(), QName.get(XliffAttribute.STATE.attribute()),
        state == null ? null : state.getState());
  }

  public XliffTargetStateQualifierEnum getStateQualifier() {
    // Null when the attribute is missing or is not one of the known qualifiers.
    return XliffTargetStateQualifierEnum.fromQualifier(
        getElement().attributeValue(XliffAttribute.STATE_QUALIFIER.attribute()));
  }

  public void updateStateQualifier(XliffTargetStateQualifierEnum qualifier) {
    TxlfXml.setAttribute(getElement(), QName.get(XliffAttribute.STATE_QUALIFIER.attribute()),
        qualifier == null ? null : qualifier.getQualifier());
  }

  /** The match score; its value is -1 when the target has none. */
  public XliffScore getScore() {
    // -1 is the no-score value; updateScore drops every negative score, so -1 reads back as -1.
    return new XliffScore(TxlfXml.getTxlfInt(getElement(), SCORE, -1));
  }

  /** Sets the match score; a negative score removes it. */
  public void updateScore(int score) {
    // 0 is a real score and is written; only values below 0 remove it.
    TxlfXml.setTxlf(getElement(), SCORE, score < 0 ? null : String.valueOf(score));
  }

  public String getPhaseName() {
    return getElement().attributeValue(PHASE_NAME);
  }

  public void updatePhaseName(String phaseName) {
    TxlfXml.setAttribute(getElement(), PHASE_NAME, phaseName);
  }

  public boolean isSecondaryTmMatch() {
    return TxlfXml.getTxlfBoolean(getElement(), SECONDARY);
  }

  public void updateSecondaryTmMatch(boolean secondary) {
    TxlfXml.setTxlfBoolean(getElement(), SECONDARY, secondary);
  }

  /** The segment information (author, time, phase) kept with the target. */
  public XliffSegInfoAttributeHelper getSegInfo() {
    return new XliffSegInfoAttributeHelper(getElement());
  }
}
