/*
 * Empty class with no fields or methods. It carries no data.
 */
package com.cyderix.obd;

public class SubsEvent {
}
