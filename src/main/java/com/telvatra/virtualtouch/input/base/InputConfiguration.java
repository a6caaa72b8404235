/*
 * Holds one saved control's type, position, size and an insertion-ordered property map, and
 * converts it to and from a JSON object. toJson writes the fixed fields plus a nested "properties"
 * object, wrapping each value with JSONObject.wrap. fromJson reads missing fields as a null type
 * and zero numbers. It turns nested JSON arrays back into Lists and JSON null into Java null, so
 * list-valued properties come back as Lists.
 */
package com.telvatra.virtualtouch.input.base;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个已保存的控件：类型、位置（left/top 为 0..1 的比例）、尺寸（dp）和属性表。
 */
public class InputConfiguration {
    private String type;
    private float left;
    private float top;
    private int width;
    private int height;
    /**
     * LinkedHashMap makes iteration follow the order in which keys were first set, and toJson
     * walks the properties in that order.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public float getLeft() { return left; }
    public void setLeft(float left) { this.left = left; }

    public float getTop() { return top; }
    public void setTop(float top) { this.top = top; }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }

    /** 不存在时返回 null */
    public Object getProperty(String key) { return properties.get(key); }
    public void setProperty(String key, Object value) { properties.put(key, value); }

    /**
     * Returns the live map rather than a copy, so changes made through it change this
     * configuration and what toJson writes.
     */
    public Map<String, Object> getProperties() { return properties; }

    /** 列表属性（如 comboModifierKeys）写成 JSON 数组 */
    public JSONObject toJson() throws JSONException {
        JSONObject props = new JSONObject();
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            // wrap turns a Collection into a JSONArray, a Map into a JSONObject and null into
            // JSONObject.NULL, so list properties are written as JSON arrays.
            props.put(e.getKey(), JSONObject.wrap(e.getValue()));
        }
        JSONObject json = new JSONObject();
        json.put("type", type);
        // The float is widened so it is stored through the double overload of put.
        json.put("left", (double) left);
        json.put("top", (double) top);
        json.put("width", width);
        json.put("height", height);
        json.put("properties", props);
        return json;
    }

    /** JSON 数组读回为 java.util.List */
    public static InputConfiguration fromJson(JSONObject json) throws JSONException {
        InputConfiguration config = new InputConfiguration();
        // A missing "type" leaves the type null rather than an empty string.
        config.type = json.optString("type", null);
        config.left = (float) json.optDouble("left", 0);
        config.top = (float) json.optDouble("top", 0);
        config.width = json.optInt("width", 0);
        config.height = json.optInt("height", 0);
        // An absent or non-object "properties" entry leaves the property map empty.
        JSONObject props = json.optJSONObject("properties");
        if (props != null) {
            for (Iterator<String> it = props.keys(); it.hasNext(); ) {
                String key = it.next();
                config.properties.put(key, fromJsonValue(props.get(key)));
            }
        }
        return config;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Recursion converts arrays nested inside arrays as well. JSON objects inside an
                // array are kept as JSONObject.
                list.add(fromJsonValue(array.get(i)));
            }
            return list;
        }
        // A property saved as null reads back as a key mapped to null, not as a missing key,
        // though getProperty returns null in both cases.
        return value == JSONObject.NULL ? null : value;
    }
}
