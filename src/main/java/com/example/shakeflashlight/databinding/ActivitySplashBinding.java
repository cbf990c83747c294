/*
 * Wraps the inflated splash layout so callers reach its root FrameLayout and its SplashView child
 * as fields instead of looking them up. Both inflate overloads end in bind, which is the one place
 * that checks the required child is present and fails if it is not.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.shakeflashlight.R;
import com.example.shakeflashlight.SplashView;

/**
 * View binding for the splash layout: a full-screen SplashView.
 */
public final class ActivitySplashBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final SplashView splashView;

    private ActivitySplashBinding(FrameLayout rootView, SplashView splashView) {
        this.rootView = rootView;
        this.splashView = splashView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ActivitySplashBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ActivitySplashBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // The view is always inflated unattached and added by hand below, so bind receives the
        // layout's own root rather than the parent group.
        View root = layoutInflater.inflate(R.layout.activity_splash, viewGroup, false);
        if (attachToParent) {
            // With attachToParent true the group must be non-null, or addView throws; the
            // one-argument overload passes null with false.
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public static ActivitySplashBinding bind(View view) {
        int id = R.id.splashView;
        SplashView splashView = (SplashView) ViewBindings.findChildViewById(view, id);
        if (splashView != null) {
            // The cast requires the view given to bind to be the layout's FrameLayout root; any
            // other type throws ClassCastException.
            return new ActivitySplashBinding((FrameLayout) view, splashView);
        }
        // The message carries the full resource name of the missing id, which shows which layout
        // lacks the child.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
