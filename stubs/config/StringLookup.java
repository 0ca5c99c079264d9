// Stand-in for a string lookup.
package config;
public interface StringLookup {
    String lookup(String key, String key2);
}
