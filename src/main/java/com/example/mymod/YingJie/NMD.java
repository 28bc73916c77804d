/*
 * Declares an empty class with no fields or methods.
 */
package com.example.mymod.YingJie;

public class NMD {
}
