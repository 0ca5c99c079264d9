// Stand-in for a flag provider.
package config;
public class FlagProvider {
}
