/*
 * Tells whether a string is the name of a known HTML element by a case-insensitive lookup in a
 * fixed set of standard and nonstandard element names, built once when the class loads. The set is
 * never changed after the static block, and the single public method only reads it.
 */
package org.brarimex.filters3.framemaker2;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class HtmlElementHelper {

	/**
	 * Entries are stored in lower case so that isHtmlTag can lowercase its argument and test
	 * membership directly.
	 */
	private static final Set<String> HTML_TAGS_SET;
	
	static {
		HTML_TAGS_SET = new HashSet<String>();
		/* Metadata */
		HTML_TAGS_SET.add("html");
		HTML_TAGS_SET.add("link");
		HTML_TAGS_SET.add("meta");
		HTML_TAGS_SET.add("style");
		HTML_TAGS_SET.add("title");
		/* Sectioning */
		HTML_TAGS_SET.add("body");
		HTML_TAGS_SET.add("address");
		HTML_TAGS_SET.add("article");
		HTML_TAGS_SET.add("aside");
		HTML_TAGS_SET.add("footer");
		HTML_TAGS_SET.add("header");
		// Only heading levels one to six are listed, so "h7" is not a tag.
		HTML_TAGS_SET.add("h1");
		HTML_TAGS_SET.add("h2");
		HTML_TAGS_SET.add("h3");
		HTML_TAGS_SET.add("h4");
		HTML_TAGS_SET.add("h5");
		HTML_TAGS_SET.add("h6");
		HTML_TAGS_SET.add("hgroup");
		HTML_TAGS_SET.add("nav");
		HTML_TAGS_SET.add("section");
		/* Grouping content */
		HTML_TAGS_SET.add("blockquote");
		HTML_TAGS_SET.add("dd");
		HTML_TAGS_SET.add("div");
		HTML_TAGS_SET.add("dl");
		HTML_TAGS_SET.add("dt");
		HTML_TAGS_SET.add("figcaption");
		HTML_TAGS_SET.add("figure");
		HTML_TAGS_SET.add("hr");
		HTML_TAGS_SET.add("li");
		HTML_TAGS_SET.add("main");
		HTML_TAGS_SET.add("ol");
		HTML_TAGS_SET.add("p");
		HTML_TAGS_SET.add("pre");
		HTML_TAGS_SET.add("ul");
		/* Text-level semantics */
		HTML_TAGS_SET.add("a");
		HTML_TAGS_SET.add("abbr");
		// Single-letter names such as "a", "b", "i", "q", "s" and "u" are present, so a one-letter
		// word passed in matches as a tag.
		HTML_TAGS_SET.add("b");
		HTML_TAGS_SET.add("bdi");
		HTML_TAGS_SET.add("bdo");
		HTML_TAGS_SET.add("br");
		HTML_TAGS_SET.add("cite");
		HTML_TAGS_SET.add("code");
		HTML_TAGS_SET.add("data");
		HTML_TAGS_SET.add("dfn");
		HTML_TAGS_SET.add("em");
		HTML_TAGS_SET.add("i");
		HTML_TAGS_SET.add("kbd");
		HTML_TAGS_SET.add("mark");
		HTML_TAGS_SET.add("q");
		HTML_TAGS_SET.add("rp");
		HTML_TAGS_SET.add("rt");
		HTML_TAGS_SET.add("rtc");
		HTML_TAGS_SET.add("ruby");
		HTML_TAGS_SET.add("s");
		HTML_TAGS_SET.add("samp");
		HTML_TAGS_SET.add("small");
		HTML_TAGS_SET.add("span");
		HTML_TAGS_SET.add("strong");
		HTML_TAGS_SET.add("sub");
		HTML_TAGS_SET.add("sup");
		HTML_TAGS_SET.add("time");
		HTML_TAGS_SET.add("u");
		HTML_TAGS_SET.add("var");
		HTML_TAGS_SET.add("wbr");
		/* Embedded content */
		HTML_TAGS_SET.add("area");
		HTML_TAGS_SET.add("audio");
		HTML_TAGS_SET.add("img");
		HTML_TAGS_SET.add("map");
		HTML_TAGS_SET.add("track");
		HTML_TAGS_SET.add("video");
		HTML_TAGS_SET.add("embed");
		HTML_TAGS_SET.add("object");
		HTML_TAGS_SET.add("param");
		HTML_TAGS_SET.add("picture");
		HTML_TAGS_SET.add("source");
		/* Scripting */
		HTML_TAGS_SET.add("canvas");
		HTML_TAGS_SET.add("noscript");
		HTML_TAGS_SET.add("script");
		/* Edits */
		HTML_TAGS_SET.add("del");
		HTML_TAGS_SET.add("ins");
		/* Tabular data */
		HTML_TAGS_SET.add("caption");
		HTML_TAGS_SET.add("col");
		HTML_TAGS_SET.add("colgroup");
		HTML_TAGS_SET.add("table");
		HTML_TAGS_SET.add("tbody");
		HTML_TAGS_SET.add("td");
		HTML_TAGS_SET.add("tfoot");
		HTML_TAGS_SET.add("th");
		HTML_TAGS_SET.add("thead");
		HTML_TAGS_SET.add("tr");
		/* Forms */
		HTML_TAGS_SET.add("button");
		HTML_TAGS_SET.add("datalist");
		HTML_TAGS_SET.add("fieldset");
		HTML_TAGS_SET.add("form");
		HTML_TAGS_SET.add("input");
		HTML_TAGS_SET.add("label");
		HTML_TAGS_SET.add("legend");
		HTML_TAGS_SET.add("meter");
		HTML_TAGS_SET.add("optgroup");
		HTML_TAGS_SET.add("option");
		HTML_TAGS_SET.add("output");
		HTML_TAGS_SET.add("progress");
		HTML_TAGS_SET.add("select");
		HTML_TAGS_SET.add("textarea");
		/* Interactive elements */
		HTML_TAGS_SET.add("details");
		HTML_TAGS_SET.add("dialog");
		HTML_TAGS_SET.add("summary");
		/* Web Components */
		HTML_TAGS_SET.add("slot");
		HTML_TAGS_SET.add("template");
		/* Nonstandard elements */
		HTML_TAGS_SET.add("acronym");
		// These names are matched just like the standard ones; isHtmlTag makes no distinction
		// between the groups.
		HTML_TAGS_SET.add("applet");
		HTML_TAGS_SET.add("basefont");
		HTML_TAGS_SET.add("bgsound");
		HTML_TAGS_SET.add("big");
		HTML_TAGS_SET.add("blink");
		HTML_TAGS_SET.add("center");
		HTML_TAGS_SET.add("command");
		HTML_TAGS_SET.add("content");
		HTML_TAGS_SET.add("dir");
		// Everyday words like "element", "content", "image", "data" and "time" are in the set too,
		// so the result depends on the caller passing only tag names.
		HTML_TAGS_SET.add("element");
		HTML_TAGS_SET.add("font");
		HTML_TAGS_SET.add("frame");
		HTML_TAGS_SET.add("frameset");
		HTML_TAGS_SET.add("image");
		HTML_TAGS_SET.add("isindex");
		HTML_TAGS_SET.add("keygen");
		HTML_TAGS_SET.add("listing");
		HTML_TAGS_SET.add("marquee");
		HTML_TAGS_SET.add("menu");
		HTML_TAGS_SET.add("menuitem");
		HTML_TAGS_SET.add("multicol");
		HTML_TAGS_SET.add("nextid");
		HTML_TAGS_SET.add("nobr");
		HTML_TAGS_SET.add("noembed");
		HTML_TAGS_SET.add("noframes");
		HTML_TAGS_SET.add("plaintext");
		HTML_TAGS_SET.add("shadow");
		HTML_TAGS_SET.add("spacer");
		HTML_TAGS_SET.add("strike");
		HTML_TAGS_SET.add("tt");
		// Membership is exact after lowercasing, so names that are not listed, such as "svg",
		// "math" or "svg:rect", do not match.
		HTML_TAGS_SET.add("xmp");
	}
	
	/**
	 * Example: "TD" lowercases to "td" and returns true, while "<td>" or " td" return false
	 * because brackets and whitespace are not stripped; a null argument throws
	 * NullPointerException from toLowerCase.
	 */
	public static boolean isHtmlTag(String text) {
		// Locale.ROOT keeps the lowercasing independent of the default locale; under a Turkish
		// default, "LI" would become a dotless-i string and miss "li".
		return HtmlElementHelper.HTML_TAGS_SET.contains(text.toLowerCase(Locale.ROOT));
	}
}
