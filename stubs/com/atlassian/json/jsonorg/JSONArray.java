// Stand-in for the host's JSON array, on org.json's.
package com.atlassian.json.jsonorg;

public class JSONArray extends org.json.JSONArray {
    public JSONArray(String source) {
        super(source);
    }
}
