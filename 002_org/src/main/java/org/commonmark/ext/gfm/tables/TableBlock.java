// Stand-in for commonmark's class of this name: it holds the members the Markdown filter calls, which the served commonmark lacks.
package org.commonmark.ext.gfm.tables;

import org.commonmark.node.CustomBlock;

/**
 * A table. The header line (the head row as written) and the separator line below it (e.g.
 * "|---|---|\n") are kept as source text.
 */
public class TableBlock extends CustomBlock {

    /**
     * Both lines stay null until set. They are source text with the line break included, as in the
     * example, not parsed cells.
     */
    private String headerLine;
    private String separatedLine;

    public String getHeaderLine() {
        return headerLine;
    }

    public void setHeaderLine(String headerLine) {
        this.headerLine = headerLine;
    }

    public String getSeparatedLine() {
        return separatedLine;
    }

    public void setSeparatedLine(String separatedLine) {
        this.separatedLine = separatedLine;
    }
}
