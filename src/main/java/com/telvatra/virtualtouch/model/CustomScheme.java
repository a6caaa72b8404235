/*
 * Holds a named list of input configurations and converts it to and from JSON under the keys
 * schemeId, schemeName and elements, each element delegating to InputConfiguration for its own
 * JSON. The constructors and setElements turn a null list into an empty one, so toJson can iterate
 * without a null check. validate then rejects only a missing or empty id or name.
 */
package com.telvatra.virtualtouch.model;

import com.telvatra.virtualtouch.input.base.InputConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义按键方案（仅含方案ID/名称和元素列表）
 */
public class CustomScheme {
    /** 方案ID */
    private String schemeId;
    /** 方案名称 */
    private String schemeName;
    /** 自定义元素列表 */
    private List<InputConfiguration> elements;

    /** 空参构造 */
    public CustomScheme() {
        this.elements = new ArrayList<>();
    }

    /** 全参构造 */
    public CustomScheme(String schemeId, String schemeName, List<InputConfiguration> elements) {
        this.schemeId = schemeId;
        this.schemeName = schemeName;
        // The given list is stored as is, not copied, so later changes made by the caller show up
        // in the scheme.
        this.elements = elements == null ? new ArrayList<>() : elements;
    }

    /** 转JSON */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("schemeId", schemeId);
        json.put("schemeName", schemeName);

        JSONArray elementsArray = new JSONArray();
        for (InputConfiguration element : elements) {
            elementsArray.put(element.toJson());
        }
        json.put("elements", elementsArray);

        return json;
    }

    /** JSON转对象 */
    public static CustomScheme fromJson(JSONObject json) throws JSONException {
        // All three keys are required; a missing one, or a non-object entry in elements, makes the
        // call throw JSONException rather than return a partial scheme.
        CustomScheme scheme = new CustomScheme();
        scheme.setSchemeId(json.getString("schemeId"));
        scheme.setSchemeName(json.getString("schemeName"));

        JSONArray elementsArray = json.getJSONArray("elements");
        List<InputConfiguration> elements = new ArrayList<>();
        for (int i = 0; i < elementsArray.length(); i++) {
            elements.add(InputConfiguration.fromJson(elementsArray.getJSONObject(i)));
        }
        scheme.setElements(elements);

        return scheme;
    }

    /** 校验方案有效性 */
    public boolean validate() {
        if (schemeId == null || schemeId.isEmpty()) return false;
        if (schemeName == null || schemeName.isEmpty()) return false;
        // Cannot be true for a scheme built through the constructors or setElements, which replace
        // null with an empty list; an empty list still passes.
        if (elements == null) return false;
        return true;
    }

    // ========== Getter/Setter ==========
    public String getSchemeId() { return schemeId; }
    public void setSchemeId(String schemeId) { this.schemeId = schemeId; }

    public String getSchemeName() { return schemeName; }
    public void setSchemeName(String schemeName) { this.schemeName = schemeName; }

    public List<InputConfiguration> getElements() { return elements; }
    public void setElements(List<InputConfiguration> elements) {
        this.elements = elements == null ? new ArrayList<>() : elements;
    }

    @Override
    public String toString() {
        // Prints only the element count, not the elements themselves.
        return "CustomScheme{" +
                "schemeId='" + schemeId + '\'' +
                ", schemeName='" + schemeName + '\'' +
                ", elements=" + (elements != null ? elements.size() : 0) +
                '}';
    }
}
