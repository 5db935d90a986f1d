package org.brarimex.filters3.validator.rules;

import org.brarimex.filters3.common.ExtractorInput;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;

/**
 * Checks that every element of an input document is covered by the translatability rules.
 */
public interface RulesVerifier {

	void setInput(ExtractorInput input);

	void setListener(ProcessStatusListener listener);

	void setDebug(boolean debug);

	/**
	 * When true, unknown elements are collected into a rules-style report instead of reported one
	 * by one.
	 */
	void setCreateReport(boolean createReport);

	/**
	 * @return true, if all document's elements are described in the rules. If
	 *         any unknown elements were found, return false.
	 */
	boolean verify();

	/**
	 * Returns null unless a report was requested and verify has already run.
	 */
	String getReport();
}
