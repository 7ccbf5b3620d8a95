package com.cyderix.obd.ble;

/**
 * Value type of Peripheral's notification callback map; it carries nothing.
 */
public class SequentialCallbackContext {
}
