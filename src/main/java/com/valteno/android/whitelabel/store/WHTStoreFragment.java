/*
 * Shows store products as swipeable pages, one for each configured SKU whose name contains
 * "essentialspack", with a row of dot indicators and a Restore button in the host's header bar.
 * onActivityCreated loads and filters the SKUs and attaches an adapter that creates and caches one
 * StorePageFragment per position. setupPager then picks the start page, builds the dots and
 * reloads any pages that already exist. Item taps arrive as "action:value" tags and can switch
 * pages, open a link or start a purchase; the PurchaseManager.Listener callbacks dismiss the
 * loading dialog and then reload pages or show an error. The host activity must implement
 * HeaderBarHost.
 */
package com.valteno.android.whitelabel.store;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.go.abclocal.kfsn.android.weather.R;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.ActivityLauncher;
import unnamed.ActivityResultListener;
import unnamed.AlertHelper;
import unnamed.AppConfig;
import unnamed.AppConfig2;
import unnamed.BillingError;
import unnamed.MediaFragment;
import unnamed.PurchaseManager;
import unnamed.ResourceUtil;

public class WHTStoreFragment extends MediaFragment implements ViewPager.OnPageChangeListener, PurchaseManager.Listener {
	
	/**
	 * Holds the store fragment weakly and reports zero pages once it is gone or its SKU list is
	 * null.
	 */
	private static class StorePagerAdapter extends FragmentPagerAdapter {
		
		private WeakReference<WHTStoreFragment> fragmentRef;
		
		public StorePagerAdapter(WHTStoreFragment fragment, FragmentManager fm) {
			super(fm);
			fragmentRef = new WeakReference<WHTStoreFragment>(fragment);
		}
		
		@Override
		public int getCount() {
			WHTStoreFragment fragment = fragmentRef.get();
			return fragment != null ? fragment.skus != null ? fragment.skus.size() : 0 : 0;
		}

		@Override
		public Fragment getItem(int position) {
			WHTStoreFragment fragment = fragmentRef.get();
			
			if (fragment != null) {
				String sku = fragment.skus.get(position);
				// Pages are cached in pageFragments by position, so each position's page is
				// created once for each allocation of that array.
				if (fragment.pageFragments[position] == null) {
					fragment.pageFragments[position] = fragment.createPageFragment(sku);
				}
				return fragment.pageFragments[position];
			}
			
			return null;
		}
		
	}

	/**
	 * Marks that no page has been chosen; goToPage ignores it.
	 */
	private static int UNSET_POSITION = -1;
	
	private PurchaseManager purchaseManager;
	private int currentPage = 0;
	private List<String> skus;
	
	private ViewPager pager;
	private Fragment[] pageFragments;
	private ImageView[] radioButtons;
	private LinearLayout pagerBar;
	private ProgressDialog loadingDialog;
	
	private StorePagerAdapter pagerAdapter;
    
    /**
     * Tags have the form "action:value", and a value is required after the colon. The loading
     * dialog shown for a purchase is dismissed in onPurchasesUpdated or onBillingError.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			FragmentActivity context = WHTStoreFragment.this.getActivity();
			ActivityResultListener listener = AppConfig2.getInstance().getPurchaseHandler();
			String tag = (String) view.getTag();
			
			// For a tag "X:Y", the action is X and the value is Y. A value that itself contains a
			// colon is cut off at that colon.
			String [] parts = tag.split(":");
			
			if (parts[0].equals(StoreActions.SHOW_PAGE)) {
				// An unknown SKU maps to page 0.
				int index = indexOfSku(parts[1]);
				goToPage(index);
			} else if (parts[0].equals(StoreActions.OPEN_LINK)) {
				ActivityLauncher.launch(context, parts[1]);
			} else if (parts[0].equals(StoreActions.PURCHASE_ACTION)) {
				String message = ResourceUtil.getString(R.string.storeLoading);
				loadingDialog = ProgressDialog.show(context, "", message, true);
				listener.purchase(context, parts[1], 10002);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_store, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View view = this.getView();
		prepareView(view);
		addRestoreButton(view);

		// The page is unset before setupPager reads an optional initialSku.
		this.currentPage = UNSET_POSITION;
        this.skus = AppConfig.getInstance().getStoreSkus();
		
		removeNonEssentialSkus();

        this.pager = (ViewPager) view.findViewById(R.id.pager);
		this.pagerAdapter = new StorePagerAdapter(WHTStoreFragment.this, this.getChildFragmentManager());
		this.pager.setAdapter(this.pagerAdapter);
		this.pager.setOnPageChangeListener(this);
        setupPager();
	}
	
	private void prepareView(View view) {
	}
	
	private void addRestoreButton(View view) {
		Button button = new Button(this.getActivity());
		button.setText("Restore");
		// Wraps its content horizontally and fills the header height, with a 5-pixel right margin.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.rightMargin = 5;
		button.setLayoutParams(lp);
		addHeaderButton(button);
		
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityResultListener listener = AppConfig2.getInstance().getPurchaseHandler();
				listener.restorePurchases();
			}
		});
	}
	
	private void addHeaderButton(Button button) {
		// The cast throws ClassCastException if the activity does not implement HeaderBarHost; a
		// null activity or header bar skips the button.
		WHTHeaderBar.HeaderBarHost host = (WHTHeaderBar.HeaderBarHost) this.getActivity();
		
		if (host != null) {
			WHTHeaderBar headerBar = host.getHeaderBar();
			if (headerBar != null) {
				// Clears the header before adding the button, so only this title and button
				// remain.
				headerBar.reset();
				headerBar.setTitle("Store");
				headerBar.addButton(button);
			}
		}
	}

	@Override
	public String getMediaType() {
		return "Store";
	}
	
	/**
	 * Returns the first matching index, or 0 when the SKU is not found, never UNSET_POSITION.
	 */
	private int indexOfSku(String sku) {
		for (int i=0 ; i < this.skus.size() ; i++) {
			if (this.skus.get(i).equals(sku)) {
				return i;
			}
		}
		return 0;
	}
	
	private void updatePagerBar() {
		// Rebuilds every dot. Dot i is shown as selected when i equals currentPage and carries i
		// as its tag for dotClickListener.
		radioButtons = new ImageView[this.skus.size()];
		
		pagerBar = (LinearLayout) this.getView().findViewById(R.id.pagerBar);
		pagerBar.removeAllViews();
		
		for (int i=0 ; i < this.skus.size() ; i++) {
			this.radioButtons[i] = new ImageView(this.getActivity());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.radioButtons[i].setLayoutParams(lp);
			radioButtons[i].setPadding(10, 8, 10, 8);
			
			if (i == currentPage) {
				radioButtons[i].setImageResource(com.valteno.android.whitelabel.R.drawable.store_pager_radiobutton_selected);
			} else {
				radioButtons[i].setImageResource(com.valteno.android.whitelabel.R.drawable.store_pager_radiobutton_xml);
			}
			
			radioButtons[i].setClickable(true);
			radioButtons[i].setTag(Integer.valueOf(i));
			radioButtons[i].setOnClickListener(dotClickListener);
			pagerBar.addView(radioButtons[i]);
		}
		
		this.pagerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Needs currentPage and position to be valid indexes into radioButtons. Swipes and dot taps
	 * both end up here; for example, going from 0 to 2 restores dot 0 and highlights dot 2.
	 */
	private void setCurrentPageIndicator(int position) {
		radioButtons[this.currentPage].setImageResource(com.valteno.android.whitelabel.R.drawable.store_pager_radiobutton);
		this.currentPage = position;
		radioButtons[this.currentPage].setImageResource(com.valteno.android.whitelabel.R.drawable.store_pager_radiobutton_selected);
	}
	
	private void goToPage(int position) {
		// With an empty SKU list currentPage stays UNSET_POSITION, and nothing moves.
		if (position != UNSET_POSITION) {
			this.setCurrentPageIndicator(position);
			 this.pager.setCurrentItem(position);
		}
	}
	
	View.OnClickListener dotClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			ImageView dot = (ImageView) view;
			int index = (Integer) dot.getTag();
			goToPage(index);
		}
	};

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	/**
	 * Keeps the dots in step when the user swipes between pages.
	 */
	@Override
	public void onPageSelected(int position) {
		this.setCurrentPageIndicator(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	private Fragment createPageFragment(String sku) {
        Bundle bundle = new Bundle();
        bundle.putString("productId", sku);

        // The product is loaded as soon as the page is created. Pages that already exist are
        // reloaded in onPurchasesUpdated.
        StorePageFragment fragment = new StorePageFragment();
        fragment.setArguments(bundle);
        fragment.setClickListener(itemClickListener);
        fragment.loadProduct(sku);
        return fragment;
	}

    private void removeNonEssentialSkus() {
        // Walks backward so that removing an entry does not shift the indexes still to be checked.
        for (int i = skus.size() - 1; i >= 0; i--) {
            String sku = skus.get(i);
            if (!sku.contains("essentialspack")) {
                skus.remove(i);
            }
        }
    }
	
    /**
     * The order matters: choose the start page, allocate pageFragments to match the SKU count,
     * build the dots, move to the page, then reload pages.
     */
    private void setupPager() {
        AppConfig2 config = AppConfig2.getInstance();
        ActivityResultListener listener = config.getPurchaseHandler();
        this.purchaseManager = new PurchaseManager(listener, this);
        
        Bundle arguments = this.getArguments();
        
        if (arguments != null) {
        	String sku = arguments.getString("initialSku");
        	if (sku != null) {
        		// An initialSku that is not in the list maps to page 0.
        		this.currentPage = indexOfSku(sku);
        	}
        }
        
        /* Default to the first page if no page was already set previously */
        if (this.currentPage == UNSET_POSITION && this.skus.size() > 0) {
        	this.currentPage = 0;
        }
        
        this.pageFragments = new Fragment[this.skus.size()];
        
        updatePagerBar();
        goToPage(this.currentPage);
        // Reloads any pages that already exist. No loading dialog exists yet, so nothing is
        // dismissed.
        onPurchasesUpdated();
    }

	@Override
	public void onPurchasesUpdated() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }

		// Only pages already created are reloaded; new pages load their product in
		// createPageFragment.
		for (int i=0 ; i < this.skus.size() ; i++) {
			if (this.pageFragments[i] != null) {
				((StorePageFragment)this.pageFragments[i]).loadProduct(this.skus.get(i));
			}
		}
	}
	
	@Override
	public void onBillingError(BillingError error) {
		// Dismisses any purchase dialog before reporting an error.
		if (this.loadingDialog != null) {
			this.loadingDialog.dismiss();
		}
		
		AppConfig2 config = AppConfig2.getInstance();
		ActivityResultListener listener = config.getPurchaseHandler();

		if (listener != null) {
			// The message shown comes from the purchase handler's last error, not from the error
			// argument. Nothing is shown if the handler, the error or its message is null.
			BillingError resultError = listener.getLastError();
			if (resultError != null) {
				String messageText = resultError.getMessage();
				if (messageText != null) {
					AlertHelper.showMessage(messageText);
				}
			}
		}
	}

}
