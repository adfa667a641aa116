/*
 * Builds one single-choice list dialog in the constructor from the regions' isoCode values, with
 * the entry at selectedIndex checked. A tap closes the dialog first and then hands the tapped
 * index and its matching region to the listener. show() only displays the dialog that was already
 * built, so it can be called again after a dismiss.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Lists the regions of the age pages with the current one checked; a tap reports the chosen index
 * and region to the listener and closes the list.
 */
public class RegionPickerDialog {
    public interface OnRegionSelectListener {
        void onRegionSelected(int index, RegionEntry entry);
    }

    private final AlertDialog dialog;

    public RegionPickerDialog(Activity activity, int selectedIndex, final ArrayList<RegionEntry> regions,
                              final OnRegionSelectListener listener) {
        // names is filled in the same order as regions, so the index the dialog reports also picks
        // the matching RegionEntry.
        String[] names = new String[regions.size()];
        for (int i = 0; i < names.length; i++) {
            // The pages show a region by this field, so the list does too.
            names[i] = regions.get(i).isoCode;
        }
        // A selectedIndex of -1 leaves no entry checked.
        dialog = new AlertDialog.Builder(activity)
                .setSingleChoiceItems(names, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The dialog is already dismissed when the listener runs.
                        d.dismiss();
                        listener.onRegionSelected(which, regions.get(which));
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
