/*
 * Scan unchanged, as its own activity class for menu code 2.
 */
package com.example.www.assemble;

public class Scan2 extends Scan {
}
