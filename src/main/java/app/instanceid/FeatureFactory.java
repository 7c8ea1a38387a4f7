/*
 * getInstance lazily creates one shared ConstantFeatureFactory under the class lock; subclasses
 * decide what createFlag returns.
 */
package app.instanceid;

public abstract class FeatureFactory {

  private static FeatureFactory instance;

  synchronized public static FeatureFactory getInstance() {
    if (instance == null) {
      instance = new ConstantFeatureFactory();
    }
    return instance;
  }

  public abstract Supplier createFlag(String name, boolean defaultValue);
}
