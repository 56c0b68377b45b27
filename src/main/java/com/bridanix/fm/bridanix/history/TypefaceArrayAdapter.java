/*
 * Applies the Raleway regular typeface to the drop-down rows of an ArrayAdapter. The closed view
 * still comes from ArrayAdapter's own getView without the font.
 */
package com.bridanix.fm.bridanix.history;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridanix.fm.bridanix.RalewayFont;

public class TypefaceArrayAdapter<T> extends ArrayAdapter {

    private Typeface typeface;

    public TypefaceArrayAdapter(@NonNull Context context, int resource, @NonNull Object[] objects) {
        super(context, resource, objects);

        setupTypeface(context);
    }

    private void setupTypeface(Context context) {
        typeface = RalewayFont.REGULAR.loadTypeface(context);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The row is built with getView and the item resource given to the constructor, not a
        // separate drop-down resource. That layout must contain android.R.id.text1 for the
        // typeface to be set.
        convertView = super.getView(position, convertView, parent);

        ((TextView)convertView.findViewById(android.R.id.text1)).setTypeface(typeface);

        return convertView;
    }
}
