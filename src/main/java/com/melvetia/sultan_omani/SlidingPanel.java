/*
 * A LinearLayout that takes a fade animation from resources and sets its length from the duration
 * styleable attribute. hide() plays that animation, and the listener attached in the constructor
 * sets the panel GONE. SavedState carries the visibility int through a parcel after the parent's
 * state.
 */
package com.melvetia.sultan_omani;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel that fades out when hidden, its listener setting it to GONE when the fade ends. Its
 * visibility is kept across state saves.
 */
public class SlidingPanel extends LinearLayout {
    /**
     * Milliseconds; the constructor replaces it with the attribute value.
     */
    private int duration = 300;
    /**
     * Set by hide() but not saved, so after a restore only visibility carries over.
     */
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    /**
     * Only the end callback acts; start and repeat do nothing.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the attribute is unset.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();
        // The listener is attached once here, so every hide() ends with the panel GONE.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Marks the panel as hidden and starts the fade, after which the panel is GONE.
     */
    public void hide() {
        hidden = true;
        // The same Animation instance is restarted on each call.
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        // The parent's state is wrapped first, then the visibility int is added.
        savedState.visibility = getVisibility();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above; the parent's state is
        // unwrapped before visibility is applied.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    static class SavedState extends View.BaseSavedState {
        /**
         * Parcelable needs this static CREATOR to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel parcel) {
            super(parcel);
            // Reads in the same order writeToParcel writes: the parent's state first, then
            // visibility.
            this.visibility = parcel.readInt();
        }

        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.visibility);
        }
    }
}
