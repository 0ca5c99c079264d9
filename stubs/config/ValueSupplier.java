// Stand-in for a value supplier.
package config;
public interface ValueSupplier {
    Object get();
}
