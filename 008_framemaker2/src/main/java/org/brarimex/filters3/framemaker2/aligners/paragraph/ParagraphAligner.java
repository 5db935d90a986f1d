/*
 * Marks MifObject aligners that rebuild a paragraph's content.
 */
package org.brarimex.filters3.framemaker2.aligners.paragraph;

import org.brarimex.filters3.framemaker2.MifObjectAligner;

public interface ParagraphAligner extends MifObjectAligner { }
