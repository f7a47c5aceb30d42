/*
 * Turns a view's attach and detach events, and its window's attach, detach and focus events, into
 * one visible or not-visible signal for a single VisibilityListener. The constructor installs an
 * attach-state listener on the view. Each time the view attaches, window attach and focus
 * listeners are added to its current ViewTreeObserver, and on detach they are removed again. All
 * callbacks share the visibility field and report only real transitions, so repeated events in the
 * same direction are silent. Below JELLY_BEAN_MR2 no listener is installed and nothing is ever
 * reported.
 */
package com.dorlebex.sdk.api.general;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Observes the visibility of a view.
 * <p/>
 * Tracks the view's attach state and its window's attach and focus changes,
 * and notifies the registered VisibilityListener when the visibility state changes.
 */
public class VisibilityObserver {
    /**
     * The observed view; its ViewTreeObserver is read again on every attach.
     */
    private View view;
    /**
     * Observer that the window listeners were last added to; detach removes them from this same
     * instance, so it must be the one stored by the matching attach.
     */
    private ViewTreeObserver viewTreeObserver;
    private VisibilityListener listener;
    /**
     * Starts UNKNOWN so the first event of either kind is reported; after that it only moves
     * between VISIBLE and NOT_VISIBLE.
     */
    private VisibilityState visibility = VisibilityObserver.VisibilityState.UNKNOWN;
    /**
     * Kept so unregisterWindowListeners can remove the exact instance that was added; it is
     * replaced on each attach.
     */
    private ViewTreeObserver.OnWindowAttachListener attachListener;
    private ViewTreeObserver.OnWindowFocusChangeListener focusListener;


    /**
     * Only the attach-state listener is added here; window listeners are added in
     * onViewAttachedToWindow, so a view already attached at construction gets them only on its
     * next attach.
     */
    public VisibilityObserver(View view){
        this.view = view;

        // Read before any attach and refreshed in onViewAttachedToWindow, because a detached
        // view's observer can be replaced once the view joins a window.
        this.viewTreeObserver = view.getViewTreeObserver();
        registerAttachStateListener();
    }


    private void registerAttachStateListener() {
        // The whole mechanism is gated on JELLY_BEAN_MR2, the level that added window attach
        // listeners.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Window listeners go on the fresh observer, so the detach path removes them
                    // from the same object.
                    viewTreeObserver = view.getViewTreeObserver();
                    VisibilityObserver.this.registerWindowListeners(viewTreeObserver);
                    // Example: UNKNOWN becomes VISIBLE with a true callback; a second attach while
                    // already VISIBLE changes nothing and stays silent.
                    if((visibility == VisibilityState.UNKNOWN || visibility == VisibilityState.NOT_VISIBLE)){
                        visibility = VisibilityObserver.VisibilityState.VISIBLE;
                        if(listener != null){
                            listener.onVisibilityChanged(true);
                        }
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Reports false only on a transition, but always removes the window listeners
                    // afterwards, so each attach/detach cycle removes what it added.
                    if(visibility == VisibilityObserver.VisibilityState.UNKNOWN || visibility == VisibilityObserver.VisibilityState.VISIBLE){
                        visibility = VisibilityObserver.VisibilityState.NOT_VISIBLE;
                        if(listener != null){
                            listener.onVisibilityChanged(false);
                        }
                    }
                    unregisterWindowListeners(viewTreeObserver);
                }
            });
        }
    }

    /**
     * Every call creates and stores a new listener instance; only that latest one can be removed
     * later.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void registerWindowAttachListener(ViewTreeObserver viewTreeObserver){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            attachListener = null;
            viewTreeObserver.addOnWindowAttachListener(attachListener = new ViewTreeObserver.OnWindowAttachListener() {
                @Override
                public void onWindowAttached() {
                    if((visibility == VisibilityState.UNKNOWN || visibility == VisibilityState.NOT_VISIBLE)){
                        visibility = VisibilityObserver.VisibilityState.VISIBLE;
                        if(listener != null){
                            listener.onVisibilityChanged(true);
                        }
                    }
                }

                @Override
                public void onWindowDetached() {
                    if(visibility == VisibilityObserver.VisibilityState.UNKNOWN || visibility == VisibilityObserver.VisibilityState.VISIBLE){
                        visibility = VisibilityObserver.VisibilityState.NOT_VISIBLE;
                        if(listener != null){
                            listener.onVisibilityChanged(false);
                        }
                    }
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void registerWindowFocusListener(ViewTreeObserver viewTreeObserver){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            focusListener = null;
            viewTreeObserver.addOnWindowFocusChangeListener(focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    // Focus loss counts as hidden and focus gain as shown, with the same
                    // transition-only rule as the attach callbacks.
                    if(!hasFocus){
                        if(visibility == VisibilityObserver.VisibilityState.UNKNOWN || visibility == VisibilityObserver.VisibilityState.VISIBLE){
                            visibility = VisibilityObserver.VisibilityState.NOT_VISIBLE;
                            if(listener != null){
                                listener.onVisibilityChanged(false);
                            }
                        }
                    }else{
                        if(visibility == VisibilityObserver.VisibilityState.UNKNOWN || visibility == VisibilityObserver.VisibilityState.NOT_VISIBLE){
                            visibility = VisibilityObserver.VisibilityState.VISIBLE;
                            if(listener != null){
                                listener.onVisibilityChanged(true);
                            }
                        }
                    }
                }
            });
        }
    }


    //registers all window listeners
    private void registerWindowListeners(ViewTreeObserver theViewTreeObserver){
        // Called on every view attach and paired with unregisterWindowListeners on detach.
        registerWindowFocusListener(theViewTreeObserver);
        registerWindowAttachListener(theViewTreeObserver);
    }


    //unregisters all window listeners
    @SuppressWarnings("deprecation")
    private void unregisterWindowListeners(ViewTreeObserver theViewTreeObserver){
        // The null checks cover a detach that happens before any window listener was created.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            if(attachListener != null){
                theViewTreeObserver.removeOnWindowAttachListener(attachListener);
            }
            if(focusListener != null){
                theViewTreeObserver.removeOnWindowFocusChangeListener(focusListener);
            }
        }
    }


    //================================================================================================================//
    //=============================   GETTERS N' SETTERS   ===========================================================//
    //================================================================================================================//



    public void setVisibilityListener(VisibilityListener visibilityListener){
        // Can be set or replaced at any time, because callbacks read the field when they fire;
        // with null, state still updates but nothing is reported.
        this.listener = visibilityListener;
    }



    //indicates the state of the visibility of the observed view
    public enum VisibilityState{
        /**
         * Initial state only; no callback sets it back to UNKNOWN.
         */
        UNKNOWN,
        NOT_VISIBLE,
        VISIBLE,
    }

}
