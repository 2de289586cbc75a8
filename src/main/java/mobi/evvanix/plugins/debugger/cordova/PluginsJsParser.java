/*
 * Returns the entries of the first metadata object found in a plugins script, with each value as a
 * string. No match, or invalid JSON, gives an empty map.
 */
package mobi.evvanix.plugins.debugger.cordova;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginsJsParser {
    /**
     * Matches 'module.exports.metadata', optional whitespace, '=', at least one whitespace, then
     * any non-brace text. It then captures lazily from the first '{' to the first '}', and DOTALL
     * lets the capture span lines. For example, '= {"a":"1.0"};' captures {"a":"1.0"}.
     */
    private static final String REGEX = "module\\.exports\\.metadata[\\s]*=[\\s]+[^{]*(\\{.*?\\})";

    public Map<String, String> parse(String pluginsJs) {
        Map<String, String> metadata = new HashMap<>();
        Pattern pt = Pattern.compile(REGEX, Pattern.DOTALL);
        Matcher m = pt.matcher(pluginsJs);
        if (!m.find()) {
            return metadata;
        }
        String group = m.group(1);

        try {
            JSONObject jsonObject = new JSONObject(group);
            for (Iterator<String> i = jsonObject.keys(); i.hasNext(); ) {
                String name = i.next();
                String value = jsonObject.optString(name, "-");
                metadata.put(name, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return metadata;
    }
}
