/*
 * Lists the app's in-app products from Google Play Billing, showing a price and buy button for
 * each, or an expiry date for ones already owned. onCreate builds the BillingClient and connects.
 * When setup succeeds, loadProducts queries the product details and then the purchase history.
 * Each history record is consumed through recordPurchase, and a local broadcast then triggers
 * rebuildProductList, which posts one addProductRow per product onto the main thread. The product
 * and history lists and their loaded flags are static, so they are shared by every instance. A
 * five-second reload timer restarts the activity unless rebuildProductList clears startTime and
 * cancels it first.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import gmin.app.lib.modcsappcommon.NetworkHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//Activity for handling in-app purchases
public class PurchaseProdAct extends Activity {
  	
	//Reference to the BillingClient
	private BillingClient billingClient;
	
	/**
	 * Starting value for the ids of the buy buttons. Each row increments it before use, so the
	 * first button gets 2019 and every row's button gets its own id.
	 */
	private int buttonIdCounter = 2018;
	/**
	 * Created in onCreate on the main thread, so the billing callbacks can post view changes
	 * through it.
	 */
	private Handler handler;
		
	/**
	 * Static, so a restarted instance of this activity shares these lists. loadProducts empties
	 * them in place and then replaces them with the lists returned by the billing callbacks.
	 */
	private static List<SkuDetails> purchases;
	private static List<PurchaseHistoryRecord> purchaseHistory;

  	/**
  	 * Set false at the start of each loadProducts and true by the two query callbacks. The rebuild
  	 * broadcast is sent only after both have been set.
  	 */
  	private static boolean purchasesLoaded;
  	private static boolean historyLoaded;
  	
  	/**
  	 * Nonzero while a rebuild is still awaited. rebuildProductList sets it to 0, which stops the
  	 * timer's onFinish from clicking reload.
  	 */
  	private long startTime = 0;
	private CountDownTimer reloadTimer ;
	
	//Local broadcast used to rebuild the product list once the data is loaded
	private IntentFilter filter;
	/**
	 * Registered in onCreate for the package-name + ".pu" action and unregistered in onDestroy.
	 */
	private BroadcastReceiver receiver;
	private LocalBroadcastManager broadcastManager;
	
  	// Setup callback for when in app billing service connects
  	private final BillingClientStateListener setupListener = new BillingClientStateListener() {
		// Products are loaded only on an OK setup. Any other code leaves the list empty until the
		// reload timer restarts the screen.
		@Override
        public void onBillingSetupFinished(BillingResult result) {
          if ( result.getResponseCode()  == BillingClient.BillingResponseCode.OK)
          {
      		//load the product list once connected
          	loadProducts();
          }
        }
        // No reconnection is made here. A reload creates a new activity instance with a new
        // client.
        @Override
        public void onBillingServiceDisconnected() {
        }
      };   					
  	
  	//Access in-app products purchase listener 
  	private final PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
  		// The launchBillingFlow calls from the buy buttons report their results here.
  		@Override
  		public void onPurchasesUpdated(BillingResult result,
				@Nullable List<Purchase> list) {
  			//there has been a purchase, first check response
			if  ( (result.getResponseCode() == BillingClient.BillingResponseCode.OK) && list !=null) {
				// Each product id of each purchase is recorded separately, so a purchase listing
				// two products leads to two consume calls with the same token.
				for (Purchase pu : list ) {
					List<String>  pl  = pu.getProducts();
					for (String pstr : pl) {
						//record purchase
						recordPurchase(pu.getPurchaseToken(), pstr, pu.getPurchaseTime());
					}
				}
					
				//reload the product list
				loadProducts();
				} 
				else {	
					result.getResponseCode();
				}
  			}
  	};
  	
   // Add SKU row to the table
   private synchronized void addProductRow(final SkuDetails inProd, final String purchaseKey, final PurchaseHistoryRecord purchase) {
     	// Called by the rebuildProductList runnables on the main thread. A null purchase means no
     	// history record matched, so the row shows the price and a working buy button.
     	inProd.getSku();
     	
    	//Product name TextView		
        TextView product_tv = new TextView(getApplicationContext());
        UiHelper.setTextViewAppearance(getApplicationContext(), product_tv, R.style.dataForm_labelStyle);
        product_tv.setTextColor(UiHelper.getColorFromAttr(this, R.attr.textWhiteColor));
        product_tv.setText(inProd.getTitle());
         
     	//Price Text View
        TextView price_tv = new TextView(getApplicationContext());
        UiHelper.setTextViewAppearance(getApplicationContext(), price_tv, R.style.dataForm_labelStyle);
        price_tv.setTextColor(UiHelper.getColorFromAttr(this, R.attr.textBlueColor));
        price_tv.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
					getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));  
 
        price_tv.setText(getString(R.string.text_PriceC) + "  " +  inProd.getPrice() );

        //Expiration TextView
        String expiration = "";
        
        //get expiration date if key/product is owned
        if ( purchase!=null)
        {
             // Only owned products get an expiry string. For unowned ones, expires_tv keeps an
             // empty date, but it is not added to the row in that case anyway.
             expiration = AdPolicy.formatExpiry(this, purchaseKey, purchase.getPurchaseTime());
        }
               
     	TextView expires_tv = new TextView(getApplicationContext());
        UiHelper.setTextViewAppearance(getApplicationContext(), expires_tv, R.style.dataForm_labelStyle);
     	expires_tv.setTextColor(UiHelper.getColorFromAttr(this, R.attr.textGreenColor));
     	expires_tv.setText(getString(R.string.text_ToDateC) + "  " +  expiration);
     	expires_tv.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
 					getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));  
     	
         ImageButton buy_product_ib = new ImageButton(getApplicationContext());
         // Increments the counter before use, so the id set on the next line and the LEFT_OF rule
         // below both refer to this row's button.
         buttonIdCounter++;
         buy_product_ib.setId(buttonIdCounter);  // we need this to set the button gravity
         if (UiHelper.getThemeIndex(this) < 4)
        	 buy_product_ib.setImageResource(R.drawable.ic_shop_basket);
         else
        	 buy_product_ib.setImageResource(R.drawable.ic_shop_basket_thl);
         
         buy_product_ib.setBackgroundResource(UiHelper.getResourceIdFromAttr(this, R.attr.actFotterBtnBg));
         buy_product_ib.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
					getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));  

      	//Get item buying ready
         AdPolicy lRes = new AdPolicy();   
         
         //If product is not owned or has expired then allow the user to purchase
         if (purchase==null || lRes.isExpired(purchaseKey, purchase.getPurchaseTime()))
         {
        	//Register buy action
    		buy_product_ib.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// Ask Google Play to initialize a purchase flow for this SKU.
    				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
    			            .setSkuDetails(inProd)
    			            .build();
    				
    				// The purchase result does not come back here. It arrives in
    				// purchasesListener, which records the purchase and reloads the list.
    				billingClient.launchBillingFlow(PurchaseProdAct.this, flowParams).getResponseCode();
    			}
    		});
         }
         
 	    LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
 	    
    	mainParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

    	//labels LinearLayout
        LinearLayout labels_ll= new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams labels_ll_params= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
        labels_ll.setLayoutParams(labels_ll_params);
        labels_ll.setOrientation(LinearLayout.VERTICAL);
     	
        //products RelativeLayout		
        RelativeLayout product_item_rl = new RelativeLayout(getApplicationContext());
        product_item_rl.setBackgroundColor(0x44AAAAAA);
        product_item_rl.setLayoutParams( new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        product_item_rl.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));   
 
        //RelativeLayout Params for Labels
        RelativeLayout.LayoutParams labels_params= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labels_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labels_params.addRule(RelativeLayout.CENTER_VERTICAL);
        // Keeps the labels to the left of this row's button so long titles do not run under it.
        labels_params.addRule(RelativeLayout.LEFT_OF, buttonIdCounter);
        
        //RelativeLayout Params for buy button
        RelativeLayout.LayoutParams btn_params= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        btn_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btn_params.addRule(RelativeLayout.CENTER_VERTICAL);
        
        labels_ll.addView(product_tv, labels_ll_params);
       	//If the user has bought the item show Expiration date otherwise show price
    	if ( purchase != null && !lRes.isExpired(purchaseKey, purchase.getPurchaseTime()))
       	{
       		labels_ll.addView(expires_tv, labels_ll_params);

           	//Disable buy button if the item is already bought
           	buy_product_ib.setEnabled(false);
           	
           	// Saving here also refreshes the stored time for products found owned in the history,
           	// not only for those just consumed.
           	savePurchaseTime(purchaseKey, purchase.getPurchaseTime());
        }
        else
        	labels_ll.addView(price_tv, labels_ll_params);
    	
        //Add labels to the product item
        product_item_rl.addView(labels_ll, labels_params);
        
        //Add the option buttons
        product_item_rl.addView(buy_product_ib, btn_params);
        
        //Add this product item to the product list
	    ((LinearLayout)findViewById(R.id.sku_list)).addView(product_item_rl, mainParams);  
   }

   // Wrapper function to SharedPreferences editor
   private synchronized void savePurchaseTime(final String key, final long value) { 
   	// The preferences file is named after the package and stores one long per product key: the
   	// purchase time in milliseconds. commit writes synchronously before returning.
   	SharedPreferences pref = getSharedPreferences(getPackageName(),MODE_PRIVATE);
       SharedPreferences.Editor editor = pref.edit();
       editor.putLong(key, value);
      	editor.commit();
   }

   /**
    * Called from billing callbacks, which may not run on the main thread, so every view change is
    * posted through handler rather than made directly.
    */
   private synchronized void loadProducts() {

	handler.post(new Runnable() { 
		@Override
		public void run() { 
			// Remove all SKU rows from the display
			((LinearLayout)findViewById(R.id.sku_list)).removeAllViews(); 
			// The progress overlay stays visible until rebuildProductList or a service error hides
			// it. On the no-network path it is not hidden.
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		}
	});
	
	//Check whether there is connection
	if ( NetworkHelper.getConnectionType(this) == 0)
	{
		handler.post(new Runnable() { 
			@Override
			public void run() { 
				((TextView)findViewById(R.id.progress_spinner_tv)).setText(getString(R.string.text_NoNetworkConn));
				((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.VISIBLE);

			}
		});

		return ;
	}
	else
	{
		handler.post(new Runnable() { 
			@Override
			public void run() { 
				((TextView)findViewById(R.id.progress_spinner_tv)).setText(""); 
				((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.GONE); 
				
				findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);
			}
		});

	}
	//Check for inventory
	purchasesLoaded = false;
	historyLoaded = false;

		// The lists are emptied in place, so any list object still held from an earlier load is
		// emptied as well.
		if(purchases != null)
			purchases.clear();
		if(purchaseHistory != null)
			purchaseHistory.clear();

		AdPolicy lRes = new AdPolicy();
		// The product ids come from AdPolicy and are queried as one-time in-app products, not
		// subscriptions.
		List<String> products = lRes.getSubscriptionKeys();

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(products).setType(BillingClient.SkuType.INAPP);
        
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                    List<SkuDetails> skuDetailsList) {
             	// The details list is stored whatever the response code was, and purchasesLoaded
             	// is set regardless.
             	purchases = skuDetailsList;
             	if (purchases != null)
	           	for (SkuDetails skuDetails : skuDetailsList) 
	           	{
	           	}
           		 
             	purchasesLoaded = true;
            	        
		   		// The history query is chained inside the details callback, so the history always
		   		// arrives after the product details and purchasesLoaded is already true.
		   		billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() { 
						
		   			@Override
					public void onPurchaseHistoryResponse(@NonNull BillingResult result,
							@Nullable List<PurchaseHistoryRecord> list) {

	            	// On these three service errors, the overlay is hidden and a message shown.
	            	// historyLoaded stays false and no broadcast is sent, so the list is not
	            	// rebuilt.
	            	if ( result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
    						 result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE || 
    						 result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) 
		    			{
    					PurchaseProdAct.this.handler.post(new Runnable() { 
    						@Override
    						public void run() { 
    							findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
    						}
    					});
						UiHelper.showTemporaryMessage(PurchaseProdAct.this, (getString(R.string.text_ServerProblem_TryLater)));
		    			}
		    			else
		    			{ 
		    	   				//Store the purchase history
    			   				if (list == null)
    			   					purchaseHistory = new ArrayList<PurchaseHistoryRecord>();
    			   				else
    			   					purchaseHistory = list;
    			   				if ( list != null)
    			   					list.isEmpty();
		    					// A null history becomes an empty list, so this loop just does
		    					// nothing when there are no purchases.
		    					for (PurchaseHistoryRecord purchase : purchaseHistory) 
		    					{
			    					List<String>  plist  = purchase.getProducts();
			    					for (String pstr : plist) {
		    							// Each history record is consumed and, if it has not
		    							// expired, its time is saved.
		    							recordPurchase(purchase.getPurchaseToken(), pstr, purchase.getPurchaseTime());
		    						}
		    	   				}
		    					historyLoaded = true;
		    						
		    					//Rebuild the product list once the product details are loaded
		    					if ( purchasesLoaded )
		    						sendUpdateBroadcast();
		    				}
  						}
		    			});
        			}
    			}
				);  
}

   private void sendUpdateBroadcast()
   {
	   // Skipped until onCreate has set the manager.
	   if (broadcastManager == null) return;
	   	Intent intent = new Intent();
		// Send Broadcast intent for rebuilding the product list.
		intent.setAction(getPackageName() + ".pu");
		// The action matches the filter built in onCreate. The receiver then runs
		// rebuildProductList on the main thread.
		broadcastManager.sendBroadcast(intent);
   }

   private void startReloadTimer()
	{
		startTime = System.currentTimeMillis();
		// Fires once after 5000 ms. The 1000 ms ticks do nothing.
		reloadTimer = new CountDownTimer(5000, 1000) {

		    public void onTick(long millisUntilFinished) {
		    	
		    }

		    public void onFinish() {
		    	// Clicking reload restarts the activity, giving one more load attempt when the
		    	// rebuild has not happened within five seconds.
		    	if (startTime != 0)
		    		findViewById(R.id.reload_btn).callOnClick();
		    }
		}.start();
	}
	
	/**
	 * Runs from the broadcast receiver. For each product it finds the first history record whose
	 * product ids all equal that product's SKU, then posts a row for it.
	 */
	private synchronized void rebuildProductList() {
		
		Calendar cal = Calendar.getInstance(); 

		AdPolicy srvcPlans = new AdPolicy();
		
		for(final SkuDetails skuDetails : purchases)
		{
			// Stays null when no record matches, and the row then shows as not owned.
			PurchaseHistoryRecord pf = null;
			for(int j=0; j < purchaseHistory.size(); j++ )
			{
				// A record matches only when none of its product ids differs from this SKU. For
				// example, a record for ["a"] matches SKU "a", but ["a","b"] matches neither "a"
				// nor "b".
				boolean found = true;
				List<String>  plist  = purchaseHistory.get(j).getProducts();
				for (String pstr : plist) {
					if ( !pstr.equals(skuDetails.getSku()))
						found = false;
				} 
				
				if ( found )
				{
					pf = purchaseHistory.get(j);
					long start = purchaseHistory.get(j).getPurchaseTime();
					cal.setTimeInMillis(start);
					cal.setTimeInMillis(pf.getPurchaseTime());
					break;
				}
			}

	     	final PurchaseHistoryRecord portfolioItem = pf;
			// Captures the final copies so the posted runnable builds the row for this product and
			// its matching record.
			handler.post(new Runnable() { 
				@Override
				public void run() {
					addProductRow(skuDetails, skuDetails.getSku(), portfolioItem);
				}
			});
		}

		handler.post(new Runnable() { 
			@Override
			public void run() {
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);  
			}
		});

		// Clearing startTime and cancelling the timer mark the load as finished, so the automatic
		// reload does not fire afterwards.
		startTime = 0;
		if ( reloadTimer != null)
		{
			try {	
				reloadTimer.cancel ();
				
			} catch (Exception ee2) {
			}
		}
	}

	  //Consume the purchase and store its time if it has not expired
	synchronized void recordPurchase(final String purchaseToken, final String purchaseKey, final long purchaseTime)
	{
		// Nothing is recorded before onCreate has built the client.
		if ( billingClient ==null)
			return;

		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(purchaseToken)
						.build();
		// The purchase time is stored only after Play confirms the consume (response code 0), and
		// only for a non-empty key that AdPolicy does not consider expired.
		ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(@NonNull BillingResult result, @NonNull String s) {
				if (result.getResponseCode() == 0) {
					AdPolicy lRes = new AdPolicy();
					//check if Subscription hasn't expired
					if (purchaseKey != null && !purchaseKey.isEmpty() && !lRes.isExpired(purchaseKey, purchaseTime)) {
						savePurchaseTime(purchaseKey, purchaseTime);
					}
				}
			}
		};
		billingClient.consumeAsync(consumeParams, consumeListener);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
      }

	// Called when the activity is first created.
	   @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		   
		// The theme and the no-title window feature are set before setContentView, as Android
		// requires for both.
		UiHelper.applyThemeFromPrefs(this);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
		setContentView(R.layout.purchases_act);
		
		// Get a handler that can be used to post to the main thread
		handler = new Handler(); 
		
     	//Local broadcast used to rebuild the product list
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The same action string is built in sendUpdateBroadcast, and the two must stay equal for
        // the rebuild to run.
        filter = new IntentFilter(getPackageName() + ".pu"); //unique per app: package name + id
        receiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {  
        	  rebuildProductList();
	        }
	      };
      	//Register receiver
        broadcastManager.registerReceiver(receiver, filter);

		// Reloading means restarting the screen. After a 300 ms delay, this instance finishes and
		// a fresh one starts with extra "rst" set to 1, with no transition animation.
		findViewById(R.id.reload_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//restart the activity to reload the product list
				new Handler().postDelayed(
						new Runnable()
					        {
					            @Override
				            public void run() 
					            {
				           	   		setResult(RESULT_OK);
				           	   		finish();
				           	   		
				           	   		Intent intent = new Intent(PurchaseProdAct.this, PurchaseProdAct.this.getClass())
				           	   				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("rst", 1);
				           	   		startActivity(intent);
				           	   		//Suppress finishing animation
				           	   		overridePendingTransition (0, 0);
					            }
					        },
					    300);
			}
		});
		//Set button actions listeners
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 finish();
			}
		});

		// purchasesListener receives the results of the purchase flow. Setup is asynchronous, and
		// loading starts from setupListener.
		billingClient = BillingClient.newBuilder(this).setListener(purchasesListener).enablePendingPurchases().build();
        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
		billingClient.startConnection(setupListener);

		//Begin inventory load
		billingClient.queryPurchasesAsync(
				BillingClient.SkuType.INAPP,
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
					}
				}
		);

		//Start reload timer
		startReloadTimer();
	}

	   @Override
	protected void onDestroy( ) {
		
	   	super.onDestroy();
	   	
		// Cancelled here as well as in onStop, so a finished activity does not click reload on a
		// destroyed view.
		if ( reloadTimer != null)
		{
			try {	
				reloadTimer.cancel ();
				
			} catch (Exception ee2) {
			}
		}
        
        //Broadcast manager
        if(receiver != null)
        	try
        	{ 
        		// Exceptions while unregistering are ignored.
        		broadcastManager.unregisterReceiver(receiver); 
        	
        	}catch (Exception e) {}
	   }
   
   @Override
	protected void onPause() {
	   super.onPause();
   }

   @Override
	protected void onResume() {
	      super.onResume();
	        // Refreshes the network message each time the screen returns to the foreground.
	        // Offline, it shows the message and hides the spinner. Online, it clears the message.
	        if ( billingClient !=null ) 
	      		 	   billingClient.queryPurchasesAsync(
		      				BillingClient.SkuType.INAPP,
					     new PurchasesResponseListener() {
      					@Override
      					public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
      					}
      				}
      					);
	      
  			//Check whether there is connection
			if ( NetworkHelper.getConnectionType(PurchaseProdAct.this) == 0 )
			{
				((TextView)findViewById(R.id.progress_spinner_tv)).setText(getString(R.string.text_NoNetworkConn)); 
				((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.VISIBLE);
				findViewById(R.id.progress_spinner).setVisibility(View.GONE);
			}
			else
			{
				((TextView)findViewById(R.id.progress_spinner_tv)).setText(""); 
				((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.GONE); 
			}
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

@Override
protected void onStop() {
	super.onStop();

	// Stopping the screen cancels the automatic reload. A rebuild must then come from the billing
	// callbacks or from the reload button.
	if ( reloadTimer != null)
	{
		try {	
			reloadTimer.cancel ();
			
		} catch (Exception ee2) {
		}
	}
}
 
}
