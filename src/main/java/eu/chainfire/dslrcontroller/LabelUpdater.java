/*
 * Runnable that updateLabels posts with runOnUiThread. It rewrites the shutter, aperture and ISO
 * labels from the owner's current Settings and shows each plus/minus panel only when that setting
 * can be stepped.
 */
package eu.chainfire.dslrcontroller;

import android.view.View;

import eu.chainfire.libdslr.ValueFormatter;

class LabelUpdater implements Runnable {
    final TimeLapseController owner;
    LabelUpdater(TimeLapseController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // A panel needs a nonzero value and more than one option; shutter is also hidden at value
        // 0xc.
        boolean showShutter = owner.shutterSetting.value != 0 && owner.shutterSetting.value != 0xc && owner.shutterSetting.options.length > 1;
        boolean showAperture = owner.apertureSetting.value != 0 && owner.apertureSetting.options.length > 1;
        boolean showIso = owner.isoSetting.value != 0 && owner.isoSetting.options.length > 1;

        // Once ISO reads 0, isoAuto stays true and keeps the ISO panel hidden even after a nonzero
        // value. It is cleared only when onStart begins a new run.
        if (owner.isoSetting.value == 0) owner.isoAuto = true;
        if (owner.isoAuto) {
            showIso = false;
        }

        owner.shutterText.setText(
            "Shutter:\n" + ValueFormatter.formatValue(0xd102L, owner.shutterSetting.value)
        );
        owner.apertureText.setText(
            "Aperture:\n" + ValueFormatter.formatValue(0xd101L, owner.apertureSetting.value)
        );
        owner.isoText.setText(
            "ISO:\n" + ValueFormatter.formatValue(0xd103L, owner.isoSetting.value)
        );

        owner.shutterAdjustPanel.setVisibility(showShutter ? View.VISIBLE : View.INVISIBLE);
        owner.apertureAdjustPanel.setVisibility(showAperture ? View.VISIBLE : View.INVISIBLE);
        owner.isoAdjustPanel.setVisibility(showIso ? View.VISIBLE : View.INVISIBLE);
    }
};
