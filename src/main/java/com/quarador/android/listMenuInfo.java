/*
 * Declares no fields or methods; instances carry no data.
 */
package com.quarador.android;

public class listMenuInfo {
}
