/*
 * An empty final class: no fields or methods, and no subclasses.
 */
package com.wellenix.callerid;

public final class ReservedClassOne {
}
