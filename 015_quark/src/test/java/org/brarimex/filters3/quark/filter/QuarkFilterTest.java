/*
 * Tests the conversion of an XPress Tags file into a TXLF. convert writes the given bytes to
 * a.tag, runs QuarkFilter.write into the txlf field and returns the skeleton text, and body then
 * reads that TXLF back from its body element on. Each test therefore calls convert before body.
 * The cases check which text becomes trans-units, how inner tags turn into placeables, how
 * differently encoded input is read, and that a refusing listener stops the conversion.
 */
package org.brarimex.filters3.quark.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brarimex.filters3.quark.QuarkFiles;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuarkFilterTest {

    @TempDir
    Path dir;

    /**
     * Set by each convert call and read by body; it is null until convert has run, so body cannot
     * come first.
     */
    private File txlf;

    /** Converts the bytes and gives the skeleton; the TXLF stays in txlf. */
    private String convert(byte[] tag) throws Exception {
        File file = dir.resolve("a.tag").toFile();
        Files.write(file.toPath(), tag);
        txlf = dir.resolve("a.tag.txlf").toFile();
        XliffDocument doc = new QuarkFilter().write(file.getPath(), txlf, Locale.US, null, null);
        String skeleton = doc.getSkeletonText();
        // The document is disposed once its skeleton is taken; the TXLF written to disk stays for
        // body.
        doc.dispose();
        return skeleton;
    }

    private String body() throws Exception {
        String xml = QuarkFiles.read(txlf);
        // Cuts from the first "<body>"; if there were none, indexOf would give -1 and substring
        // would throw.
        return xml.substring(xml.indexOf("<body>"));
    }

    @Test
    void onlyTheTextOfParagraphsIsExtractedAndInnerTagsBecomePlaceables() throws Exception {
        String skeleton = convert(("<v6.50><e8>\n@Body=<f\"Arial\">\n@Body:<*C>\t<B>Hi <I> <f\"A>B\">you<I>\t<\\<>me<B>\n"
                + "@$:<B><\\n><B>\n").getBytes(StandardCharsets.UTF_8));
        // The style definition and the "@$:" line stay whole in the skeleton, as do the leading
        // "<*C>\t<B>" and the closing "<B>". Each of the three text runs "Hi ", "you" and "me" is
        // replaced by its own [%1%].
        assertEquals("<v6.50><e8>\n@Body=<f\"Arial\">\n@Body:<*C>\t<B>[%1%]<I> <f\"A>B\">[%1%]<I>\t<\\<>[%1%]<B>\n"
                + "@$:<B><\\n><B>\n", skeleton);
        // The tags between the runs become ph placeables 1 and 2, XML-escaped; a tag group with a
        // tab inside it, such as "<I>\t<\\<>", makes a single ph that keeps the tab.
        assertEquals("<body><group id=\"1\"><trans-unit id=\"1_1\"><source>Hi "
                + "<ph id=\"1\" ctype=\"x-quark-tag\">&lt;I&gt; &lt;f\"A&gt;B\"&gt;</ph>you"
                + "<ph id=\"2\" ctype=\"x-quark-tag\">&lt;I&gt;\t&lt;\\&lt;&gt;</ph>me</source></trans-unit></group></body></file></xliff>",
                body());
    }

    @Test
    void aSingleByteEncodingIsReadAndTheSkeletonSaysUtf8() throws Exception {
        // Three inputs: MacRoman with CR line ends, windows-1252 with LF, and UTF-16 with a v13
        // header. Each skeleton keeps the input's line ends, its header shows <e8> in all three,
        // and the accents and the euro sign reach the source intact.
        assertEquals("<v6.50><e8>\r@Normal:[%1%]\r",
                convert("<v6.50><e0>\r@Normal:Café crème\r".getBytes(Charset.forName("x-MacRoman"))));
        assertTrue(body().contains("<source>Café crème</source>"), body());
        assertEquals("<v6.50><e8>\n@Normal:[%1%]\n",
                convert("<v6.50><e1>\n@Normal:Café €\n".getBytes(Charset.forName("windows-1252"))));
        assertTrue(body().contains("<source>Café €</source>"), body());
        assertEquals("<v13.00><e8>\n[%1%]\n", convert("<v13.00><e9>\nÜber\n".getBytes(StandardCharsets.UTF_16)));
        assertTrue(body().contains("<source>Über</source>"), body());
    }

    @Test
    void aCancellingListenerStopsTheConversion() throws Exception {
        File file = QuarkFiles.write(dir, "a.tag", QuarkFiles.TAG);
        QuarkFilter filter = new QuarkFilter();
        // The listener answers false to every notification.
        filter.setListener(info -> false);
        File out = dir.resolve("a.tag.txlf").toFile();
        // Here the last argument is 0, where convert passes null; the refusal surfaces as an
        // XliffNotificationException, and the next line checks that no TXLF was left behind.
        assertThrows(XliffNotificationException.class, () -> filter.write(file.getPath(), out, Locale.US, null, 0));
        assertFalse(out.exists());
    }
}
