// Stand-in for a typed SDK listener.
package ads;
public class TypedListener {
    public TypedListener(int type) {
    }
}
