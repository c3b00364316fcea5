/*
 * Holds one wallet transaction's type, amount, status, note and timestamps as public fields.
 */
package com.zenrira.ecabdriverapp.Model;

public class TransactionResponse {

    public String type;

    public double amount;

    public String status;

    public String note;

    public String timestamp;

    public String created_at;
}
