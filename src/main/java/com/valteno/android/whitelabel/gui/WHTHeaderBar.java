package com.valteno.android.whitelabel.gui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's header bar: a toolbar with a title and action buttons on its right, which each screen
 * sets up again when it shows.
 */
public class WHTHeaderBar extends Toolbar {

    /** An activity that has a header bar. */
    public interface HeaderBarHost {
        WHTHeaderBar getHeaderBar();
    }

    private final List<View> buttons = new ArrayList<View>();

    public WHTHeaderBar(Context context) {
        super(context);
    }

    public WHTHeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WHTHeaderBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Removes the buttons added so far and clears the title.
     */
    public void reset() {
        for (View button : buttons) {
            removeView(button);
        }
        buttons.clear();
        setTitle("");
    }

    /**
     * Adds a button at the right end, left of the buttons added before it.
     */
    public void addButton(View button) {
        if (button.getParent() != null) {
            ((ViewGroup) button.getParent()).removeView(button);
        }
        addView(button, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        buttons.add(button);
    }

    /**
     * Shows this bar as the activity's action bar. Whenever the back stack empties (back from the
     * store), the bar is reset, without the store's button, and restoreTitle runs.
     */
    public void hostIn(AppCompatActivity activity, final Runnable restoreTitle) {
        setVisibility(VISIBLE);
        activity.setSupportActionBar(this);
        final FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragments.getBackStackEntryCount() == 0) {
                    reset();
                    restoreTitle.run();
                }
            }
        });
    }
}
