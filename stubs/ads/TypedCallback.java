// Stand-in for a typed SDK callback.
package ads;
public class TypedCallback {
    public TypedCallback(int type) {
    }
}
