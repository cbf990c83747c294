/*
 * Collects the license gate screen's root LinearLayout and its named children into one object so
 * callers reach them without repeated lookups. inflate builds the view tree and passes it to bind,
 * which looks up each child by ID in a fixed order and either returns a filled binding or throws,
 * naming the first ID it could not find.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shakeflashlight.R;

public final class ActivityLicenseGateBinding implements ViewBinding {
    public final ImageView imageAppIcon;
    /**
     * A nested binding for the included card, not a raw view; the card's own children are looked
     * up by LayoutLicenseCardBinding.bind.
     */
    public final LayoutLicenseCardBinding licenseCard;
    private final LinearLayout rootView;
    public final TextView textAppName;
    public final TextView textGateNotice;
    public final TextView textRetry;

    private ActivityLicenseGateBinding(LinearLayout rootView, ImageView imageAppIcon, LayoutLicenseCardBinding licenseCard, TextView textAppName, TextView textGateNotice, TextView textRetry) {
        this.rootView = rootView;
        this.imageAppIcon = imageAppIcon;
        this.licenseCard = licenseCard;
        this.textAppName = textAppName;
        this.textGateNotice = textGateNotice;
        this.textRetry = textRetry;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityLicenseGateBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ActivityLicenseGateBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // The inflater is never asked to attach, so the parent only supplies layout parameters;
        // attaching is done below, so attachToParent true with a null viewGroup fails at addView.
        View root = layoutInflater.inflate(R.layout.activity_license_gate, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public static ActivityLicenseGateBinding bind(View view) {
        View licenseCardView;
        int id = R.id.imageAppIcon;
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, id);
        // Short-circuit evaluation shapes the error: if imageAppIcon is missing, id is never
        // reassigned to licenseCard, so the message names imageAppIcon.
        if (imageView != null && (licenseCardView = ViewBindings.findChildViewById(view, (id = R.id.licenseCard))) != null) {
            LayoutLicenseCardBinding licenseCardBinding = LayoutLicenseCardBinding.bind(licenseCardView);
            int nextId = R.id.textAppName;
            TextView textAppName = (TextView) ViewBindings.findChildViewById(view, nextId);
            if (textAppName != null) {
                nextId = R.id.textGateNotice;
                TextView textGateNotice = (TextView) ViewBindings.findChildViewById(view, nextId);
                if (textGateNotice != null) {
                    nextId = R.id.textRetry;
                    TextView textRetry = (TextView) ViewBindings.findChildViewById(view, nextId);
                    if (textRetry != null) {
                        return new ActivityLicenseGateBinding((LinearLayout) view, imageView, licenseCardBinding, textAppName, textGateNotice, textRetry);
                    }
                }
            }
            // Carries the ID of whichever text view was missing out to the exception, because
            // nextId only exists inside this block.
            id = nextId;
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
