/*
 * Routes clicks from the time-lapse adjust buttons to the owner. Each plus or minus button steps
 * one exposure setting through applyAdjustment. The cancel button sets cancelRequested, which the
 * owner reports through isCancelled.
 */
package eu.chainfire.dslrcontroller;

import android.view.View;

class AdjustClickListener implements View.OnClickListener {
    final TimeLapseController owner;
    AdjustClickListener(TimeLapseController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The shutter pair steps in the opposite direction to the aperture and ISO pairs: here
        // minus passes up=true and plus passes up=false.
        if (v == owner.minusShutterButton) owner.applyAdjustment(owner.shutterSetting, true);
        else if (v == owner.plusShutterButton) owner.applyAdjustment(owner.shutterSetting, false);
        else if (v == owner.minusApertureButton) owner.applyAdjustment(owner.apertureSetting, false);
        else if (v == owner.plusApertureButton) owner.applyAdjustment(owner.apertureSetting, true);
        else if (v == owner.minusIsoButton) owner.applyAdjustment(owner.isoSetting, false);
        else if (v == owner.plusIsoButton) owner.applyAdjustment(owner.isoSetting, true);
        else if (v == owner.cancelButton) owner.cancelRequested = true;
    }
}
