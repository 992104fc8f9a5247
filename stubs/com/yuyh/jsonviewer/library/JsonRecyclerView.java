// Stand-in for the JSON viewer library's com.yuyh.jsonviewer.library.JsonRecyclerView (a list of
// expandable JSON rows): only bindJson, showing the JSON as an indented tree of plain text.
package com.yuyh.jsonviewer.library;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows a JSON object or array, one member a line, each level indented by two spaces; text that
 * isn't a JSON object or array is shown as it is.
 */
public class JsonRecyclerView extends TextView {

    public JsonRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(new ScrollingMovementMethod());
    }

    public void bindJson(String json) {
        String tree = json;
        try {
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONObject) {
                tree = ((JSONObject) value).toString(2);
            } else if (value instanceof JSONArray) {
                tree = ((JSONArray) value).toString(2);
            }
        } catch (JSONException e) {
            // not JSON: shown as it is
        }
        setText(tree);
    }
}
