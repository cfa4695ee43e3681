package com.weldenor.aladdinsettopbox.wizard;

import android.app.Fragment;

/**
 * Base class for wizard fragments.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Short label for this wizard step, such as "Welcome" or "Summary".
     */
    public abstract String getName();
}
