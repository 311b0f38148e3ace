package com.ixtefen.pna;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;

import app.billing.SpinnerItemAdapter;

public class DonateActivity extends Activity {
    public String [] donationNames;
    public Spinner donationSpinner;

    // Called when a donation button is clicked
    public void btnDonate_Clicked(View v) {
        //Retrieve selected item:
        String selectedDonation = donationSpinner.getSelectedItem().toString();

        //Use the main activity's onActivityResult flow to process the donation.
        Intent purchaseOrCheckPurchasesIntent = new Intent(this, MainActivity.class);
        // The action string carries the selected donation's product id, not a real intent action.
        purchaseOrCheckPurchasesIntent.setAction(selectedDonation);
        // Result code 32 marks this as a donation request when MainActivity gets the result.
        setResult(32, purchaseOrCheckPurchasesIntent);
        finish();

        Log.d("Donation", selectedDonation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        donationNames = getResources().getStringArray(R.array.donations);
        donationSpinner = findViewById(R.id.donationSpinner);

        // The spinner entries come from the donations array, so each entry must be a purchasable
        // product id.
        donationSpinner.setAdapter(new SpinnerItemAdapter(this,
                R.layout.custom_spinner, donationNames));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
