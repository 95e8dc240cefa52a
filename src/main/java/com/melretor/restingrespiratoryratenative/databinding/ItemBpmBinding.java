/*
 * Wraps one item_bpm row so an adapter can refill it without repeated lookups, since inflate finds
 * the five text views once. setItem keeps the reading for getItem and writes only its date and
 * comment. The rate, unit and info texts are left for the caller, and a null reading throws at the
 * first getter.
 */
package com.melretor.restingrespiratoryratenative.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melretor.restingrespiratoryratenative.R;
import com.melretor.restingrespiratoryratenative.db.entities.Bpm;

/**
 * Binding of layout item_bpm, written by hand in place of the data-binding compiler's output.
 */
public class ItemBpmBinding {
    private final LinearLayout rootView;
    public final TextView itemBpmDate;
    public final TextView itemBpmBpm;
    public final TextView itemUnitsBpm;
    public final TextView itemBpmInfo;
    public final TextView itemBpmDescrip;
    private Bpm mItem;

    private ItemBpmBinding(LinearLayout root) {
        rootView = root;
        itemBpmDate = root.findViewById(R.id.item_bpm_date);
        itemBpmBpm = root.findViewById(R.id.item_bpm_bpm);
        itemUnitsBpm = root.findViewById(R.id.item_units_bpm);
        itemBpmInfo = root.findViewById(R.id.item_bpm_info);
        itemBpmDescrip = root.findViewById(R.id.item_bpm_descrip);
    }

    public static ItemBpmBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false makes inflate return the row itself rather than the parent, which the
        // LinearLayout cast needs. Attaching is then done by hand, and only when attachToParent
        // asks for it.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.item_bpm, parent, false);
        if (attachToParent) parent.addView(root);
        return new ItemBpmBinding(root);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public Bpm getItem() {
        return mItem;
    }

    /** Shows the reading's date and comment. */
    public void setItem(Bpm item) {
        mItem = item;
        itemBpmDate.setText(item.getDate());
        itemBpmDescrip.setText(item.getDescrip());
    }
}
