/*
 * Keeps one item_language row with its name text, check image and arrow text, found once at
 * construction so an adapter can reuse them. setItem stores the language for getItem and writes
 * only the name, leaving the check and arrow to the caller. The root itself is langCell, which
 * getRoot returns.
 */
package com.melretor.restingrespiratoryratenative.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melretor.restingrespiratoryratenative.R;
import com.melretor.restingrespiratoryratenative.db.entities.LanguageVO;

/**
 * Binding of layout item_language, written by hand in place of the data-binding compiler's output.
 */
public class ItemLanguageBinding {
    public final LinearLayout langCell;
    public final TextView langName;
    public final ImageView iconCheck;
    public final TextView iconArrow;
    private LanguageVO mItem;

    private ItemLanguageBinding(LinearLayout root) {
        langCell = root;
        langName = root.findViewById(R.id.lang_name);
        iconCheck = root.findViewById(R.id.icon_check);
        iconArrow = root.findViewById(R.id.icon_arrow);
    }

    public static ItemLanguageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating unattached returns the row, so the cast holds even when attachToParent is
        // true. The row is then added to the parent by hand.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.item_language, parent, false);
        if (attachToParent) parent.addView(root);
        return new ItemLanguageBinding(root);
    }

    public LinearLayout getRoot() {
        return langCell;
    }

    public LanguageVO getItem() {
        return mItem;
    }

    /** Shows the language's name. */
    public void setItem(LanguageVO item) {
        mItem = item;
        langName.setText(item.getName());
    }
}
