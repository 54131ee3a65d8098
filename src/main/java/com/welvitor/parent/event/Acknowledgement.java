/*
 * Empty class with no fields or behavior.
 */
package com.welvitor.parent.event;

public class Acknowledgement {
}
