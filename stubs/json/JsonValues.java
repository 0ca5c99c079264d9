// Stand-in for a JSON value reader.
package json;
import android.util.JsonReader;
import java.io.IOException;
import java.util.*;
public class JsonValues {
    public interface ValueReader {
        Object read(JsonReader r) throws IOException;
    }
    public static Object readValue(JsonReader r) throws IOException {
        switch (r.peek()) {
            case BEGIN_OBJECT:
                Map<String, Object> m = new LinkedHashMap<>();
                r.beginObject();
                while (r.hasNext()) m.put(r.nextName(), readValue(r));
                r.endObject();
                return m;
            case BEGIN_ARRAY:
                List<Object> l = new ArrayList<>();
                r.beginArray();
                while (r.hasNext()) l.add(readValue(r));
                r.endArray();
                return l;
            case NUMBER:
                String s = r.nextString();
                return s.matches("-?\\d{1,18}") ? (Object) Long.valueOf(s) : Double.valueOf(s);
            case BOOLEAN:
                return r.nextBoolean();
            case NULL:
                r.nextNull();
                return null;
            default:
                return r.nextString();
        }
    }
}
