/*
 * Keeps one item_veterinary row and seven views inside it, found by id once so an adapter can
 * reuse them when rebinding. Unlike the other row bindings here, setItem writes no text at all: it
 * only stores the vet for getItem, so the title, the lines and the line3layout group show whatever
 * the caller last set.
 */
package com.melretor.restingrespiratoryratenative.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melretor.restingrespiratoryratenative.R;
import com.melretor.restingrespiratoryratenative.db.entities.Veterinary;

/**
 * Binding of layout item_veterinary, written by hand in place of the data-binding compiler's output.
 */
public class ItemVeterinaryBinding {
    public final LinearLayout vetCell;
    public final TextView vetTitle;
    public final TextView vetline1;
    public final TextView vetline2;
    public final LinearLayout line3layout;
    public final TextView vetline31;
    public final TextView vetlinespace;
    public final TextView vetline32;
    private Veterinary mItem;

    /**
     * A view missing from the layout leaves its field null without any error at this point; the
     * failure appears at that view's first use.
     */
    private ItemVeterinaryBinding(LinearLayout root) {
        vetCell = root;
        vetTitle = root.findViewById(R.id.vet_title);
        vetline1 = root.findViewById(R.id.vetline1);
        vetline2 = root.findViewById(R.id.vetline2);
        line3layout = root.findViewById(R.id.line3layout);
        vetline31 = root.findViewById(R.id.vetline31);
        vetlinespace = root.findViewById(R.id.vetlinespace);
        vetline32 = root.findViewById(R.id.vetline32);
    }

    public static ItemVeterinaryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Unattached inflation returns the row itself for the cast. The parent receives it only
        // when attachToParent is true.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.item_veterinary, parent, false);
        if (attachToParent) parent.addView(root);
        return new ItemVeterinaryBinding(root);
    }

    public LinearLayout getRoot() {
        return vetCell;
    }

    public Veterinary getItem() {
        return mItem;
    }

    /** The adapter fills every text of this row itself. */
    public void setItem(Veterinary item) {
        mItem = item;
    }
}
