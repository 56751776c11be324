package io.toro.martini.monitor;

import io.toro.properties.ToroProperties;

import java.util.function.BooleanSupplier;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;

/**
 * This class is configured by the value of monitor.always where it computes the property as a boolean
 * but if the value is a Boolean then that is the resulting value. If the value is a String then it gets
 * converted into a boolean. If the datatype is something else, regardless, it will compute to false.
 *
 * If the monitor.always property is cleared, the value computes to false.
 */
final class MonitorPropertiesEventListener implements BooleanSupplier, EventListener<ConfigurationEvent> {

  private static final String KEY = "monitor.always";

  /**
   * The current "monitor.always" flag. It is updated only by onEvent after construction.
   */
  private boolean monitorAlways;

  MonitorPropertiesEventListener(ToroProperties toroProperties) {
    // The initial value comes from the properties, with false when the key is absent.
    this.monitorAlways = toroProperties.getBoolean(KEY, false);
  }

  @Override
  public boolean getAsBoolean() {
    return this.monitorAlways;
  }

  @Override
  public void onEvent(ConfigurationEvent event) {
    // Only after-update events for the key are handled, so the value read is the new one. A clear
    // event carries a null value and yields false.
    if (KEY.equals(event.getPropertyName()) && !event.isBeforeUpdate()) {
      Object value = event.getPropertyValue();
      if (value == null) {
        this.monitorAlways = false;
        return;
      }

      if (value instanceof String) {
        // Boolean.valueOf is true only for "true" in any letter case. Every other string,
        // including "yes" or "1", gives false.
        this.monitorAlways = Boolean.valueOf((String)value);
      } else if (value instanceof Boolean) {
        this.monitorAlways = (Boolean)value;
      } else {
        this.monitorAlways = false;
      }
    }
  }
}
