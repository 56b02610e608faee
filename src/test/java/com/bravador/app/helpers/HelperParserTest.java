/*
 * Unit tests, with no Android runtime, for the reading rules of helper_parser. Numbers are read
 * leniently with zero as the fallback, missing or null values read as empty text, lists are stored
 * as JSON text and decoded back, and hex strings convert to bytes and back. One parser without a
 * map serves the plain conversions, while tests that read keys build their own instance over a
 * map.
 */
package com.bravador.app.helpers;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of helper_parser that backend answers, database rows and page data are read with.
 */
public class HelperParserTest {
    /**
     * A parser with no map, used only for conversions that take their input as an argument.
     */
    private final helper_parser parser = new helper_parser();

    @Test
    public void bad_numbers_read_as_zero_and_decimals_are_cut() {
        // Text that is not a number, empty text, null and "NaN" all read as 0.
        assertEquals(0, parser.get_int("abc"));
        assertEquals(0, parser.get_int(""));
        assertEquals(0, parser.get_long(null));
        assertEquals(0f, parser.get_float("NaN"), 0f);
        // Surrounding spaces are trimmed and decimals are cut toward zero: "-3.9" gives -3, not
        // -4.
        assertEquals(42, parser.get_int(" 42 "));
        assertEquals(-3, parser.get_int("-3.9"));
        assertEquals(1700000000L, parser.get_long("1700000000.9"));
        // 99999999999 is larger than an int can hold, so get_long must not go through int.
        assertEquals(99999999999L, parser.get_long("99999999999"));
        assertEquals(12.5f, parser.get_float("12.5"), 0f);
    }

    @Test
    public void missing_keys_and_nulls_read_as_empty_text() {
        Map<String, Object> row = new HashMap<>();
        row.put("name", null);
        row.put("count", 5);
        row.put("temperature", 4.5);
        helper_parser row_parser = new helper_parser(row);
        // A key holding null and a key that is absent both read as "", and numbers read as their
        // text, 5 as "5" and 4.5 as "4.5".
        assertEquals("", row_parser.get("name"));
        assertEquals("", row_parser.get("missing"));
        assertEquals("5", row_parser.get("count"));
        assertEquals("4.5", row_parser.get("temperature"));
        // A parser made over a null map still answers: get gives "" and json_encode gives "{}".
        assertEquals("", new helper_parser(null).get("result"));
        assertEquals("{}", new helper_parser(null).json_encode());
        assertEquals("", parser.get_string(null));
    }

    @Test
    public void lists_are_kept_as_json_and_decoded_back() {
        // A list in a backend answer (a round tour's checkpoints) is stored as its JSON text.
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("checkpoints", Arrays.asList(3, "4"));
        // get returns a list value as its JSON text, here [3,"4"].
        String stored = new helper_parser(answer).get("checkpoints");
        assertEquals("[3,\"4\"]", stored);
        // Decoding turns every element into a string, so 3 becomes "3"; an object or empty text
        // gives null instead of a list.
        assertEquals(Arrays.asList("3", "4"), parser.json_decode_list_string(stored));
        assertNull(parser.json_decode_list_string("{\"a\":1}"));
        assertNull(parser.json_decode_list_string(""));

        // Posted form values as report_done reads them
        ArrayList<HashMap<String, String>> values = parser.json_decode_list("[{\"id\":7,\"type\":\"task\",\"value\":null}]");
        helper_parser value = new helper_parser(values.get(0));
        assertEquals("7", value.get("id"));
        assertEquals("task", value.get("type"));
        assertEquals("", value.get("value"));
        // Input that is not JSON, or an object rather than an array, gives an empty list rather
        // than null.
        assertTrue(parser.json_decode_list("not json").isEmpty());
        assertTrue(parser.json_decode_list("{\"id\":1}").isEmpty());
        // Encoding the decoded list gives back the original text, key order and the null value
        // included.
        assertEquals("[{\"id\":7,\"type\":\"task\",\"value\":null}]", parser.json_encode(values));
    }

    @Test
    public void hex_text_and_bytes_convert_both_ways() {
        // Lower-case input is accepted, two hex digits per byte: "3000fa" gives 3 bytes, the last
        // one 0xFA.
        byte[] bytes = parser.hexStringToByteArray("3000fa");
        assertEquals(3, bytes.length);
        assertEquals((byte) 0xFA, bytes[2]);
        // bytesToHex writes upper case, so upper-case text round-trips unchanged.
        assertEquals("3000FA", parser.bytesToHex(parser.hexToBytes("3000FA")));
    }
}
