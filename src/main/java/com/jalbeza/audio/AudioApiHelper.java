/*
 * Static one-line forwarders that call platform View and Transition methods on Material Components
 * widgets and return their results unchanged. The methods share no state and need no call order;
 * each one passes its arguments straight to the same-named method on the given object.
 */
package com.jalbeza.audio;

import android.animation.StateListAnimator;
import android.transition.PathMotion;
import android.view.ViewOutlineProvider;
import android.view.ViewStructure;
import android.view.WindowInsets;
import android.view.autofill.AutofillId;
import android.widget.FrameLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.transition.platform.MaterialContainerTransform;

/**
 * Final and without fields; since it declares no constructor, the default public constructor still
 * exists.
 */
public final class AudioApiHelper {

    public static float getElevation(FloatingActionButton view) {
        return view.getElevation();
    }

    public static float getTranslationZ(FloatingActionButton view) {
        return view.getTranslationZ();
    }

    public static StateListAnimator getStateListAnimator(FloatingActionButton view) {
        return view.getStateListAnimator();
    }

    /**
     * The animator is passed through unchanged, so a null argument goes to
     * View.setStateListAnimator, which removes any current state animator from the button.
     */
    public static void setFabStateListAnimator(
            FloatingActionButton fab, StateListAnimator stateListAnimator) {
        fab.setStateListAnimator(stateListAnimator);
    }

    /**
     * Returns the PathMotion the transform uses to move the container between its start and end
     * bounds.
     */
    public static PathMotion getPathMotion(MaterialContainerTransform transform) {
        return transform.getPathMotion();
    }

    // SnackbarBaseLayout is a protected class of BaseTransientBottomBar, so it is taken as the FrameLayout it is.
    public static WindowInsets getRootWindowInsets(FrameLayout snackbarBaseLayout) {
        // View.getRootWindowInsets returns null while the view is not attached to a window, so
        // callers must handle null.
        return snackbarBaseLayout.getRootWindowInsets();
    }

    public static AutofillId getAutofillId(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    /**
     * The provider decides the outline the app bar casts its elevation shadow from.
     */
    public static void setAppBarOutlineProvider(AppBarLayout appBar, ViewOutlineProvider outlineProvider) {
        appBar.setOutlineProvider(outlineProvider);
    }

    public static void setTouchscreenBlocksFocus(MaterialToolbar toolbar, boolean enabled) {
        toolbar.setTouchscreenBlocksFocus(enabled);
    }

    public static void setOutlineSpotShadowColor(BottomAppBar bottomAppBar, int spotShadowColor) {
        bottomAppBar.setOutlineSpotShadowColor(spotShadowColor);
    }

    public static void setClipToOutline(MaterialCardView materialCardView, boolean clipToOutline) {
        materialCardView.setClipToOutline(clipToOutline);
    }

    /**
     * invalidateOutline makes the view ask its outline provider again, so it is needed after the
     * chip's shape or bounds change or after a new provider is set.
     */
    public static void invalidateChipOutline(Chip chip) {
        chip.invalidateOutline();
    }

    public static void setChipOutlineProvider(
            Chip chip, ViewOutlineProvider viewOutlineProvider) {
        chip.setOutlineProvider(viewOutlineProvider);
    }

    /**
     * The same re-query as for the chip, applied to a ShapeableImageView after its shape changes.
     */
    public static void invalidateShapeOutline(ShapeableImageView shapeableImageView) {
        shapeableImageView.invalidateOutline();
    }

    public static void setShapeOutlineProvider(
            ShapeableImageView shapeableImageView,
            ViewOutlineProvider viewOutlineProvider) {
        shapeableImageView.setOutlineProvider(viewOutlineProvider);
    }

    public static void setDefaultFocusHighlightEnabled(
            NavigationBarItemView navigationBarItemView, boolean defaultFocusHighlightEnabled) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(defaultFocusHighlightEnabled);
    }

    /**
     * Both autofill methods fill the ViewStructure the framework passes in; the flags come from
     * that same framework call and are not inspected here.
     */
    public static void onProvideAutofillStructure(
            TextInputLayout textInputLayout, ViewStructure structure, int flags) {
        textInputLayout.onProvideAutofillStructure(structure, flags);
    }

    public static void onProvideAutofillVirtualStructure(
            TextInputLayout layout, ViewStructure structure, int flags) {
        layout.onProvideAutofillVirtualStructure(structure, flags);
    }


}
