/*
 * Keeps one item_pet row with its photo, name and rate views, looked up once so an adapter can
 * refill them. setItem stores the pet for getItem and shows only its name, so the photo and rate
 * are for the caller to fill. The row root is held in vetCell, which getRoot returns.
 */
package com.melretor.restingrespiratoryratenative.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melretor.restingrespiratoryratenative.R;
import com.melretor.restingrespiratoryratenative.db.entities.Pet;

/**
 * Binding of layout item_pet, written by hand in place of the data-binding compiler's output.
 */
public class ItemPetBinding {
    public final LinearLayout vetCell;
    public final ImageView itemPetPhoto;
    public final TextView itemPetName;
    public final TextView itemPetRate;
    private Pet mItem;

    private ItemPetBinding(LinearLayout root) {
        vetCell = root;
        itemPetPhoto = root.findViewById(R.id.item_pet_photo);
        itemPetName = root.findViewById(R.id.item_pet_name);
        itemPetRate = root.findViewById(R.id.item_pet_rate);
    }

    public static ItemPetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The root of item_pet must be a LinearLayout, or this cast throws. Inflating unattached
        // keeps the returned view the row rather than the parent.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.item_pet, parent, false);
        if (attachToParent) parent.addView(root);
        return new ItemPetBinding(root);
    }

    public LinearLayout getRoot() {
        return vetCell;
    }

    public Pet getItem() {
        return mItem;
    }

    /** Shows the pet's name. */
    public void setItem(Pet item) {
        mItem = item;
        itemPetName.setText(item.getName());
    }
}
