/*
 * Gathers the log viewer screen's views into one object: the toolbar, the clear, copy, export and
 * search buttons, the five level-filter buttons, two spinners, and the scrolling log text. inflate
 * builds the layout and hands the tree to bind, which resolves fourteen children by ID one after
 * another. Construction succeeds only when every one of them is present. Otherwise bind throws,
 * naming the first missing ID. Callers then use the public fields directly and getRoot for the
 * content view.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shakeflashlight.R;
import com.google.android.material.button.MaterialButton;

/**
 * Instances come only from bind, because the constructor is private, so every public field is
 * non-null once a binding exists.
 */
public final class ActivityLogViewerBinding implements ViewBinding {
    public final MaterialButton btnClear;
    public final MaterialButton btnCopyAll;
    public final MaterialButton btnExport;
    public final MaterialButton btnFilterAll;
    public final MaterialButton btnFilterDebug;
    public final MaterialButton btnFilterError;
    public final MaterialButton btnFilterInfo;
    public final MaterialButton btnFilterWarning;
    public final MaterialButton btnSearch;
    /**
     * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
     * LinearLayout.
     */
    private final LinearLayout rootView;
    public final NestedScrollView scrollLog;
    public final Spinner spinnerDeviceModel;
    public final Spinner spinnerTag;
    public final TextView textLog;
    public final Toolbar toolbar;

    /**
     * Arguments are passed in the same order as the fields, apart from the root, which comes
     * first; adding a view means extending this signature, the field list and the final call in
     * bind together.
     */
    private ActivityLogViewerBinding(LinearLayout rootView, MaterialButton btnClear, MaterialButton btnCopyAll, MaterialButton btnExport, MaterialButton btnFilterAll, MaterialButton btnFilterDebug, MaterialButton btnFilterError, MaterialButton btnFilterInfo, MaterialButton btnFilterWarning, MaterialButton btnSearch, NestedScrollView scrollLog, Spinner spinnerDeviceModel, Spinner spinnerTag, TextView textLog, Toolbar toolbar) {
        this.rootView = rootView;
        this.btnClear = btnClear;
        this.btnCopyAll = btnCopyAll;
        this.btnExport = btnExport;
        this.btnFilterAll = btnFilterAll;
        this.btnFilterDebug = btnFilterDebug;
        this.btnFilterError = btnFilterError;
        this.btnFilterInfo = btnFilterInfo;
        this.btnFilterWarning = btnFilterWarning;
        this.btnSearch = btnSearch;
        this.scrollLog = scrollLog;
        this.spinnerDeviceModel = spinnerDeviceModel;
        this.spinnerTag = spinnerTag;
        this.textLog = textLog;
        this.toolbar = toolbar;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * A convenience overload with no parent; the root view gets no parent layout parameters and is
     * not attached anywhere.
     */
    public static ActivityLogViewerBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ActivityLogViewerBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // attachToParent false is passed here even when the caller asked to attach, so the
        // inflater returns the layout's own root rather than the parent; attaching is then done by
        // hand with addView, which needs a non-null viewGroup.
        View root = layoutInflater.inflate(R.layout.activity_log_viewer, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on a tree that is already inflated, for example a root set as an activity's content
     * view. Each child is looked up with ViewBindings.findChildViewById, and the result is checked
     * for null before the next lookup.
     */
    public static ActivityLogViewerBinding bind(View view) {
        // id is overwritten just before each lookup, so when a lookup returns null it still holds
        // that view's ID; if btnClear and btnCopyAll are found but btnExport is not, the exception
        // names btnExport.
        int id = R.id.btnClear;
        MaterialButton btnClear = (MaterialButton) ViewBindings.findChildViewById(view, id);
        if (btnClear != null) {
            id = R.id.btnCopyAll;
            MaterialButton btnCopyAll = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (btnCopyAll != null) {
                id = R.id.btnExport;
                MaterialButton btnExport = (MaterialButton) ViewBindings.findChildViewById(view, id);
                if (btnExport != null) {
                    id = R.id.btnFilterAll;
                    MaterialButton btnFilterAll = (MaterialButton) ViewBindings.findChildViewById(view, id);
                    if (btnFilterAll != null) {
                        id = R.id.btnFilterDebug;
                        MaterialButton btnFilterDebug = (MaterialButton) ViewBindings.findChildViewById(view, id);
                        if (btnFilterDebug != null) {
                            id = R.id.btnFilterError;
                            MaterialButton btnFilterError = (MaterialButton) ViewBindings.findChildViewById(view, id);
                            if (btnFilterError != null) {
                                id = R.id.btnFilterInfo;
                                MaterialButton btnFilterInfo = (MaterialButton) ViewBindings.findChildViewById(view, id);
                                if (btnFilterInfo != null) {
                                    id = R.id.btnFilterWarning;
                                    MaterialButton btnFilterWarning = (MaterialButton) ViewBindings.findChildViewById(view, id);
                                    if (btnFilterWarning != null) {
                                        id = R.id.btnSearch;
                                        MaterialButton btnSearch = (MaterialButton) ViewBindings.findChildViewById(view, id);
                                        if (btnSearch != null) {
                                            id = R.id.scrollLog;
                                            // Each result is cast to the expected widget type, so
                                            // a view that has the right ID but a different class
                                            // fails with ClassCastException rather than the
                                            // missing-view error.
                                            NestedScrollView scrollLog = (NestedScrollView) ViewBindings.findChildViewById(view, id);
                                            if (scrollLog != null) {
                                                id = R.id.spinnerDeviceModel;
                                                Spinner spinnerDeviceModel = (Spinner) ViewBindings.findChildViewById(view, id);
                                                if (spinnerDeviceModel != null) {
                                                    id = R.id.spinnerTag;
                                                    Spinner spinnerTag = (Spinner) ViewBindings.findChildViewById(view, id);
                                                    if (spinnerTag != null) {
                                                        id = R.id.textLog;
                                                        TextView textLog = (TextView) ViewBindings.findChildViewById(view, id);
                                                        if (textLog != null) {
                                                            id = R.id.toolbar;
                                                            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(view, id);
                                                            if (toolbar != null) {
                                                                // The root is cast to LinearLayout, so a layout
                                                                // whose top element is another type fails here after
                                                                // all fourteen lookups have succeeded.
                                                                return new ActivityLogViewerBinding((LinearLayout) view, btnClear, btnCopyAll, btnExport, btnFilterAll, btnFilterDebug, btnFilterError, btnFilterInfo, btnFilterWarning, btnSearch, scrollLog, spinnerDeviceModel, spinnerTag, textLog, toolbar);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached whenever any nested check fails; getResourceName turns the stored integer ID
        // into its resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
