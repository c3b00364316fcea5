package com.zenrira.ecabdriverapp.fragments.base;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Base class for minimizable bottom sheet dialogs
 */
public abstract class MinimizableBottomSheet extends BottomSheetDialogFragment {

    protected BottomSheetBehavior<FrameLayout> behavior;
    protected boolean isMinimized = false;
    protected View minimizedView;
    protected View expandedView;

    protected int peekHeightDp = 80; // Minimized height
    protected boolean isDismissible = false;
    protected boolean allowOutsideClick = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancel behavior is set here from the fields, so subclasses must set isDismissible and
        // allowOutsideClick before the dialog is created, or call the setters afterwards.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        dialog.setCanceledOnTouchOutside(allowOutsideClick);
        dialog.setCancelable(isDismissible);
        setCancelable(isDismissible); // DialogFragment gives the dialog its own flag after this method

        // Remove dim background
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        return dialog;
    }

    /**
     * The behavior is set up in onStart rather than onCreateDialog because the design_bottom_sheet
     * container only exists once the dialog has been shown. It is set up once, so a later onStart
     * adds no second callback and keeps the state the user left.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (behavior == null) setupBottomSheetBehavior();
    }

    private void setupBottomSheetBehavior() {
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        if (dialog == null) return;

        // This is the Material container that wraps the fragment's view. If it is missing,
        // behavior stays null and minimize(), expand() and setPeekHeight() do nothing.
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(dpToPx(peekHeightDp));
            // Not hideable means a downward swipe stops at the peek height (collapsed) instead of
            // removing the sheet.
            behavior.setHideable(false);
            behavior.setSkipCollapsed(false);
            behavior.setDraggable(true);

            // Start in expanded state
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            // Setup state change listener
            behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    handleStateChange(newState);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    handleSlide(slideOffset);
                }
            });
        }
    }

    /**
     * isMinimized changes only when the sheet reaches a final state. While dragging or settling it
     * keeps the last settled value.
     */
    private void handleStateChange(int newState) {
        switch (newState) {
            case BottomSheetBehavior.STATE_DRAGGING:
                onDragging();
                break;
            case BottomSheetBehavior.STATE_SETTLING:
                onSettling();
                break;
            case BottomSheetBehavior.STATE_EXPANDED:
                isMinimized = false;
                onExpanded();
                showExpandedView();
                break;
            case BottomSheetBehavior.STATE_COLLAPSED:
                isMinimized = true;
                onMinimized();
                showMinimizedView();
                break;
        }
    }

    /**
     * slideOffset runs from 0 when collapsed to 1 when expanded. At 0.25 the minimized view is at
     * alpha 0.75 and the expanded view at 0.25. Values below 0 are not limited here.
     */
    private void handleSlide(float slideOffset) {
        onSlideOffset(slideOffset);

        // Fade transition between views
        if (minimizedView != null && expandedView != null) {
            minimizedView.setAlpha(1 - slideOffset);
            expandedView.setAlpha(slideOffset);
        }
    }

    /**
     * Minimize the bottom sheet
     */
    public void minimize() {
        if (behavior != null) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * Expand the bottom sheet
     */
    public void expand() {
        if (behavior != null) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Toggle between minimized and expanded states
     */
    public void toggle() {
        if (isMinimized) {
            expand();
        } else {
            minimize();
        }
    }

    /**
     * Convert DP to pixels
     * @param dp the value in density-dependent pixels
     * @return the value in pixels
     */
    protected int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Callbacks to be implemented by subclasses
     */
    protected abstract void showMinimizedView();
    protected abstract void showExpandedView();
    protected abstract void updateLiveData();

    /**
     * Called when sheet is fully minimized
     */
    protected void onMinimized() {
        // Override in subclass
    }

    /**
     * Called when sheet is fully expanded
     */
    protected void onExpanded() {
        // Override in subclass
    }

    /**
     * Called during drag
     */
    protected void onDragging() {
        // Override in subclass
    }

    /**
     * Called when settling to a state
     */
    protected void onSettling() {
        // Override in subclass
    }

    /**
     * Called during slide (0 = minimized, 1 = expanded)
     */
    protected void onSlideOffset(float slideOffset) {
        // Override in subclass
    }

    /**
     * Configuration methods
     */
    protected void setDismissible(boolean dismissible) {
        this.isDismissible = dismissible;
        if (getDialog() != null) {
            getDialog().setCancelable(dismissible);
        }
    }

    protected void setAllowOutsideClick(boolean allow) {
        this.allowOutsideClick = allow;
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(allow);
        }
    }

    /**
     * Before onStart has run, behavior is null, and the stored value is applied when the behavior
     * is set up.
     */
    protected void setPeekHeight(int heightDp) {
        this.peekHeightDp = heightDp;
        if (behavior != null) {
            behavior.setPeekHeight(dpToPx(heightDp));
        }
    }
}
