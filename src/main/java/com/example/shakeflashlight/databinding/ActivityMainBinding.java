/*
 * Binds the main screen's top-level FrameLayout: an overlay frame, the drawer layout, a view
 * pager, and the left and right drawers, each wrapped in its own nested binding. inflate creates
 * the view tree and passes it to bind, which checks the five children in order and throws on the
 * first one it cannot find.
 */
package com.example.shakeflashlight.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.example.shakeflashlight.R;

public final class ActivityMainBinding implements ViewBinding {
    public final FrameLayout aiSettingsOverlay;
    public final DrawerLayout drawerLayout;
    /**
     * Both drawer fields are bindings built from the included drawer roots, so their inner views
     * are resolved when this binding is created.
     */
    public final DrawerLeftBinding drawerLeft;
    public final DrawerRightBinding drawerRight;
    private final FrameLayout rootView;
    public final ViewPager2 viewPagerMain;

    private ActivityMainBinding(FrameLayout rootView, FrameLayout aiSettingsOverlay, DrawerLayout drawerLayout, DrawerLeftBinding drawerLeft, DrawerRightBinding drawerRight, ViewPager2 viewPagerMain) {
        this.rootView = rootView;
        this.aiSettingsOverlay = aiSettingsOverlay;
        this.drawerLayout = drawerLayout;
        this.drawerLeft = drawerLeft;
        this.drawerRight = drawerRight;
        this.viewPagerMain = viewPagerMain;
    }

    @Override // androidx.viewbinding.ViewBinding
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // The parent is used only for layout parameters; attaching happens in the next step, so
        // attachToParent true needs a non-null viewGroup.
        View root = layoutInflater.inflate(R.layout.activity_main, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View view) {
        View drawerLeftView;
        int id = R.id.aiSettingsOverlay;
        FrameLayout aiSettingsOverlay = (FrameLayout) ViewBindings.findChildViewById(view, id);
        if (aiSettingsOverlay != null) {
            id = R.id.drawerLayout;
            DrawerLayout drawerLayout = (DrawerLayout) ViewBindings.findChildViewById(view, id);
            // Because of short-circuiting, a missing drawerLayout leaves id at drawerLayout and
            // drawerLeft is never looked up; otherwise id switches to drawerLeft before its
            // lookup, so a missing drawer is reported by its own ID.
            if (drawerLayout != null && (drawerLeftView = ViewBindings.findChildViewById(view, (id = R.id.drawerLeft))) != null) {
                DrawerLeftBinding drawerLeftBinding = DrawerLeftBinding.bind(drawerLeftView);
                id = R.id.drawerRight;
                View drawerRightView = ViewBindings.findChildViewById(view, id);
                if (drawerRightView != null) {
                    // Any failure inside the nested bind comes from that binding's own lookups
                    // before this method reaches viewPagerMain.
                    DrawerRightBinding drawerRightBinding = DrawerRightBinding.bind(drawerRightView);
                    id = R.id.viewPagerMain;
                    ViewPager2 viewPagerMain = (ViewPager2) ViewBindings.findChildViewById(view, id);
                    if (viewPagerMain != null) {
                        return new ActivityMainBinding((FrameLayout) view, aiSettingsOverlay, drawerLayout, drawerLeftBinding, drawerRightBinding, viewPagerMain);
                    }
                }
            }
        }
        // id holds the last ID assigned before the failing check, for example viewPagerMain when
        // all four earlier children were found.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
