/*
 * Declares an empty class with no members or behaviour.
 */
package ru.renrafen.proxyboss.emulator;

public class TpiPack
{

}
