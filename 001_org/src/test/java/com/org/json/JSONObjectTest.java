package com.org.json;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class JSONObjectTest {

    @Test
    void keepsOrderDuplicateKeysQuotesAndComments() {
        JSONObject o = new JSONObject("{\n  // the title\n  \"b\": 'x\\'y',\n  \"a\": [null, {\"k\": 1}],\n  \"b\": \"z\"\n}");
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> it = o.keys(); it.hasNext();) {
            keys.add(it.next());
        }
        assertEquals(List.of("b", "a", "b#"), keys);
        assertInstanceOf(JSONSQString.class, o.get("b"));
        assertEquals("x'y", o.get("b").toString());
        assertEquals("z", o.get("b#"));
        JSONArray a = (JSONArray) o.get("a");
        assertTrue(JSONObject.NULL.equals(a.get(0)));
        assertInstanceOf(JSONObject.class, a.get(1));
        assertEquals("// the title", o.getCommentKeyMap().get("b"));
        assertThrows(JSONException.class, () -> o.get("c"));
    }

    @Test
    void tellsTheLayoutOfTheText() {
        JSONObject spaces = new JSONObject("{\n  \"a\": \"x\\/y\",\n  \"b\": {\n    \"c\": 1\n  }\n}");
        assertEquals(2, spaces.getNumOfSpaces());
        assertEquals(0, spaces.getNumOfTabs());
        assertTrue(spaces.isNewlineFlag());
        assertTrue(spaces.getHasSpaceAfterColon());
        assertTrue(spaces.isEscapedSolidus());
        assertEquals(2, ((JSONObject) spaces.get("b")).getNumOfSpaces());

        JSONObject tabs = new JSONObject("{\r\n\t\"a\":1\r\n}");
        assertEquals(1, tabs.getNumOfTabs());
        assertTrue(tabs.isWindowsEOL());
        assertFalse(tabs.getHasSpaceAfterColon());

        JSONObject flat = new JSONObject("{\"a\":\"b\"}");
        assertFalse(flat.isNewlineFlag());
        assertEquals(0, flat.getNumOfSpaces() + flat.getNumOfTabs());
    }

    @Test
    void rejectsTextThatIsNotOneObjectOrArray() {
        JSONObject.makeJSONObject("{\"a\": 1} ");
        JSONArray.makeJSONArray("[1, 'two']");
        for (String bad : new String[] { "{\"a\": 1} x", "{\"a\" 1}", "{\"a\": 1", "{\"a\": 1 /* open", "[1, 2]" }) {
            assertThrows(JSONException.class, () -> JSONObject.makeJSONObject(bad), bad);
        }
        assertThrows(JSONException.class, () -> JSONArray.makeJSONArray("[1, 2"));
        assertThrows(JSONException.class, () -> JSONArray.makeJSONArray("{}"));
    }
}
