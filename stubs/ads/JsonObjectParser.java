// Stand-in for an SDK JSON parser.
package ads;
public interface JsonObjectParser {
    Object parse(org.json.JSONObject obj);
}
