/*
 * Builds no layout; on each creation it hands itself to BillingManagerKT.INSTANCE.init after the
 * superclass setup.
 */
package com.alvetra.caponate;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alvetra.caponate.util.BillingManagerKT;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BillingManagerKT.INSTANCE.init(this);
    }
}
