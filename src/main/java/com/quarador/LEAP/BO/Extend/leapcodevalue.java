/*
 * Declares an empty class with no fields or behavior of its own.
 */
package com.quarador.LEAP.BO.Extend;

public class leapcodevalue {
}
