// Stand-in for a JSON-backed config.
package ads;
public class JsonConfig {
    public final org.json.JSONObject json;
    public JsonConfig(org.json.JSONObject j) {
        json = j;
    }
}
