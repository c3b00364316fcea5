/*
 * Carries a single public message string and has no behaviour.
 */
package com.zenrira.ecabdriverapp.Model;

public class GenericResponse {

    public String message;

}
