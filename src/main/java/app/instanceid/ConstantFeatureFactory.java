/*
 * Hands out flags that always read true, whatever name or default is given.
 */
package app.instanceid;

final class ConstantFeatureFactory extends FeatureFactory {
  @Override
  public final Supplier createFlag(String name, boolean enabled) {
    return new ConstantSupplier(true);
  }
}
