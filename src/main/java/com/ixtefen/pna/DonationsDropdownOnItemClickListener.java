/*
 * Handles a tap on an entry of the donations popup in MainActivity: it plays a short fade, closes
 * the popup and starts an in-app purchase for the product named by the tapped row's tag. Any
 * exception while starting the purchase shows MainActivity's billing error instead.
 */
package com.ixtefen.pna;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;

public class DonationsDropdownOnItemClickListener implements AdapterView.OnItemClickListener{

	String TAG = "DonationsDropdownOnItemClickListener.java";
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		
		Context mContext = view.getContext();
		// The cast is outside the try block and assumes the row was inflated with MainActivity as
		// its context.
		MainActivity mainActivity = (MainActivity) mContext;
		
		Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in); 
		fadeInAnimation.setDuration(10);
        
        view.startAnimation(fadeInAnimation);
        mainActivity.popupWindowDonations.dismiss();
        
        // The row's tag, not its visible text, is used as the product passed to the purchase flow.
        String selectedItemTag = ((TextView) view).getTag().toString();
        
        try
        {     
        	if (mainActivity.mHelper != null) 
        	{
        		// Called just before a new purchase flow is launched.
        		mainActivity.mHelper.flagEndAsync();
        	}	
        	// The fixed string is passed as the final argument along with the donation request
        	// code and MainActivity's finish listener.
        	mainActivity.mHelper.launchPurchaseFlow(mainActivity, selectedItemTag, MainActivity.REQ_DONATION, mainActivity.mPurchaseFinishedListener, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
        }
        catch (Exception e)
        {
        	mainActivity.DisplayInAppBillingError();
        }
	}
}
