/*
 * Returns the value given at construction on every call.
 */
package app.instanceid;

final class ConstantSupplier implements Supplier {
  private final Object value;

  ConstantSupplier(Object value) {
    this.value = value;
  }

  @Override
  public final Object get() {
    return value;
  }
}
