package com.bravador.app.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads values of a map (a backend answer, a database row) as text and numbers, and encodes and
 * decodes JSON. Missing keys, nulls and bad numbers never throw: they read as "" and 0.
 */
public class helper_parser {
    private static final ObjectMapper mapper = new ObjectMapper();
    private final Map<?, ?> map;

    public helper_parser() {
        this(null);
    }

    public helper_parser(Map<?, ?> map_var) {
        map = map_var != null ? map_var : new HashMap<String, Object>();
    }

    // The value as text: "" when missing or null; lists and maps come back as their JSON.
    public String get(String key) {
        Object value = map.get(key);
        if (value == null) return "";
        if (value instanceof Map || value instanceof Collection) return json_encode(value);
        return String.valueOf(value);
    }

    public String get_string(String value) {
        return value == null ? "" : value;
    }

    // Numbers of a text: 0 when it isn't a number; decimals are cut to whole numbers.
    public int get_int(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return (int) get_double(value);
        }
    }

    public long get_long(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return (long) get_double(value);
        }
    }

    public float get_float(String value) {
        return (float) get_double(value);
    }

    private double get_double(String value) {
        try {
            double number = Double.parseDouble(value.trim());
            return Double.isNaN(number) || Double.isInfinite(number) ? 0 : number;
        } catch (Exception e) {
            return 0;
        }
    }

    // JSON of the parser's own map
    public String json_encode() {
        return json_encode(map);
    }

    // JSON of a list or map; "" when it can't be encoded
    public String json_encode(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (Exception e) {
            return "";
        }
    }

    // A JSON list of objects; an empty list when the text isn't one.
    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> json_decode_list(String text) {
        try {
            Object list = mapper.readValue(text, Object.class);
            if (list instanceof ArrayList) return (ArrayList<T>) list;
        } catch (Exception e) {
            new print_log("json_decode_list", "exception " + e);
        }
        return new ArrayList<T>();
    }

    // A JSON list of values as texts; null when the text isn't a list.
    public ArrayList<String> json_decode_list_string(String text) {
        try {
            Object list = mapper.readValue(text, Object.class);
            if (!(list instanceof List)) return null;
            ArrayList<String> strings = new ArrayList<>();
            for (Object value : (List<?>) list) strings.add(value == null ? "" : String.valueOf(value));
            return strings;
        } catch (Exception e) {
            return null;
        }
    }

    // Hex text to bytes, two characters a byte ("3000" gives 0x30 0x00)
    public byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public byte[] hexToBytes(String hex) {
        return hexStringToByteArray(hex);
    }

    // Bytes to upper case hex text
    public String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02X", b));
        return hex.toString();
    }
}
