/*
 * Click handler that passes the clicked view to the activity's onPropertyEnumClick, which decides
 * what the click does.
 */
package eu.chainfire.dslrcontroller;

import android.view.View;

class PropertyEnumClickListener implements View.OnClickListener {
    final LiveViewActivity activity;

    PropertyEnumClickListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void onClick(View view)
    {
        activity.onPropertyEnumClick(view);
    }
}
