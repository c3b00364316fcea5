package com.zenrira.ecabdriverapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The news, promotions and alerts screen: activity_promotions hosts MainPromotionsFragment. */
public class PromotionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All content comes from the layout; this activity keeps no state of its own.
        setContentView(R.layout.activity_promotions);
    }
}
