/*
 * Immutable manufacturer/model pair implementing Device, rejecting null fields at construction and
 * basing equality, hashing and text form on both values.
 */
package tv.velbedex.android.client;

final class AutoValue_Device extends Device {

  private final String manufacturer;
  private final String model;

  AutoValue_Device(
      String manufacturer,
      String model) {
    if (manufacturer == null) {
      throw new NullPointerException("Null manufacturer");
    }
    this.manufacturer = manufacturer;
    if (model == null) {
      throw new NullPointerException("Null model");
    }
    this.model = model;
  }

  @Override
  public String manufacturer() {
    return manufacturer;
  }

  @Override
  public String model() {
    return model;
  }

  @Override
  public String toString() {
    return "Device{"
        + "manufacturer=" + manufacturer
        + ", model=" + model
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equality accepts any Device and compares through its accessors, so another Device
    // implementation with the same strings compares equal.
    if (o instanceof Device) {
      Device that = (Device) o;
      return (this.manufacturer.equals(that.manufacturer()))
          && (this.model.equals(that.model()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field hash is folded in by multiplying the running value by 1000003 and XOR-ing.
    int h = 1;
    h *= 1000003;
    h ^= this.manufacturer.hashCode();
    h *= 1000003;
    h ^= this.model.hashCode();
    return h;
  }

}
