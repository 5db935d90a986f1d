/*
 * Holds the TiFlow sub-block of a text inset as six optional strings and renders them as a TiFlow
 * tag wrapping child tags. Each non-blank field becomes one "<Tag value>" line, in a fixed order:
 * formatting, main flow, page space, flow name, remove overrides, remove page breaks. Null or
 * blank fields are omitted, so a flow with nothing set renders as just the opening line and ">".
 */
package org.brarimex.filters3.framemaker2.elements.textinset;

import org.apache.commons.lang.StringUtils;

public class TextInsetFlow {

	private String _formatting;

	private String _mainFlow;

	private String _pageSpace;

	/**
	 * Written under the TiFlowName tag, not the TiName tag that TextInset uses for its own name.
	 */
	private String _name;

	private String _formatRemoveOverrides;

	private String _formatRemovePageBreaks;

	public String getFormatRemoveOverrides() {
		return _formatRemoveOverrides;
	}

	public String getFormatRemovePageBreaks() {
		return _formatRemovePageBreaks;
	}

	public String getFormatting() {
		return _formatting;
	}

	public String getMainFlow() {
		return _mainFlow;
	}

	public String getName() {
		return _name;
	}

	public String getPageSpace() {
		return _pageSpace;
	}

	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();
		// Example: with only mainFlow "Yes" set, the output is "<TiFlow \n<TiMainFlow Yes>\n>".
		stringBuilder.append("<").append("TiFlow").append(" ").append("\n");

		String formatting = getFormatting();
		// Values are appended verbatim, with no quoting or escaping, so callers must supply them
		// already in output form.
		if (StringUtils.isNotBlank(formatting)) {
			stringBuilder.append("<").append("TiFormatting").append(" ")
					.append(formatting).append(">").append("\n");
		}

		String mainFlow = getMainFlow();
		if (StringUtils.isNotBlank(mainFlow)) {
			stringBuilder.append("<").append("TiMainFlow").append(" ").append(mainFlow)
					.append(">").append("\n");
		}

		String pageSpace = getPageSpace();
		if (StringUtils.isNotBlank(pageSpace)) {
			stringBuilder.append("<").append("TiPageSpace").append(" ")
					.append(pageSpace).append(">").append("\n");
		}

		String name = getName();
		if (StringUtils.isNotBlank(name)) {
			stringBuilder.append("<").append("TiFlowName").append(" ").append(name)
					.append(">").append("\n");
		}

		String formatRemoveOverrides = getFormatRemoveOverrides();
		if (StringUtils.isNotBlank(formatRemoveOverrides)) {
			stringBuilder.append("<").append("TiFormatRemoveOverrides").append(" ")
					.append(formatRemoveOverrides).append(">").append("\n");
		}

		String formatRemovePageBreaks = getFormatRemovePageBreaks();
		if (StringUtils.isNotBlank(formatRemovePageBreaks)) {
			stringBuilder.append("<").append("TiFormatRemovePageBreaks").append(" ")
					.append(formatRemovePageBreaks).append(">").append("\n");
		}

		// The closing ">" has no trailing newline; TextInset appends one after each nested block.
		stringBuilder.append(">");

		return stringBuilder.toString();
	}

	public void setFormatRemoveOverrides(String formatRemoveOverrides) {
		_formatRemoveOverrides = formatRemoveOverrides;
	}

	public void setFormatRemovePageBreaks(String formatRemovePageBreaks) {
		_formatRemovePageBreaks = formatRemovePageBreaks;
	}

	public void setFormatting(String formatting) {
		_formatting = formatting;
	}

	public void setMainFlow(String mainFlow) {
		_mainFlow = mainFlow;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setPageSpace(String pageSpace) {
		_pageSpace = pageSpace;
	}

}
