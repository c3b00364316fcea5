/*
 * Maps a JSON reply that holds only the wallet balance as a double.
 */
package com.zenrira.ecabdriverapp.Model;

import com.google.gson.annotations.SerializedName;

public class WalletResponse {
    @SerializedName("balance")
    public double balance;
}
