// Stand-in for the default flag provider.
package config;
public class FlagProviders {
    public static final FlagProvider DEFAULT = new FlagProvider();
}
