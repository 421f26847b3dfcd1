/*
 * Scan unchanged, as its own activity class for menu code 4.
 */
package com.example.www.assemble;

public class Scan3 extends Scan {
}
