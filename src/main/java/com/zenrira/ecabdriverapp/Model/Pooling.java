/*
 * Declares an empty public type with no fields or methods.
 */
package com.zenrira.ecabdriverapp.Model;

public class Pooling {
}
