/*
 * Static helpers that forward view queries and setters to the platform, plus a per-view manager
 * that routes unhandled key events to listeners below API 28. A key-down rebuilds a set of pending
 * views and their ancestors, searches it depth-first for a view whose listeners consume the event,
 * and remembers that view per key code so the matching key-up reaches the same view. From API 28
 * both dispatch entry points return false without creating a manager.
 */
package view.compat;

import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;

import app.resourceids.SecondaryResourceIds;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ViewCompat {
    /**
     * Keeps per-view state: which views may receive the current event, the remembered target per
     * key code, and the last event seen by dispatchKeyUp.
     */
    static class UnhandledKeyEventManager {
        /**
         * Shared by every manager and locked on itself in refreshViewMap; it holds weak
         * references, and cleared ones are dropped during a refresh.
         */
        private static final ArrayList pendingViews = new ArrayList();
        private SparseArray keyTargets = null;
        private WeakReference lastEvent = null;
        private WeakHashMap viewMap = null;

        UnhandledKeyEventManager() {
        }

        /**
         * Returns the deepest marked view whose listeners consume the event, trying children from
         * last to first before the view itself; unmarked subtrees are skipped, so the search
         * descends only toward pending views.
         */
        private View findTargetView(View view, KeyEvent keyEvent) {
            WeakHashMap weakHashMap = this.viewMap;
            if (weakHashMap == null || !weakHashMap.containsKey(view)) {
                return null;
            }
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int childCount = viewGroup.getChildCount() - 1; childCount >= 0; childCount--) {
                    View findTargetView = findTargetView(viewGroup.getChildAt(childCount), keyEvent);
                    if (findTargetView != null) {
                        return findTargetView;
                    }
                }
            }
            return dispatchToListeners(view, keyEvent) ? view : null;
        }

        private SparseArray getKeyTargets() {
            if (this.keyTargets == null) {
                this.keyTargets = new SparseArray();
            }
            return this.keyTargets;
        }

        /**
         * Returns the manager stored under tag firstId, creating and storing one on first use so
         * later events on the same view share its key targets.
         */
        static UnhandledKeyEventManager obtainForView(View view) {
            UnhandledKeyEventManager unhandledKeyEventManager = (UnhandledKeyEventManager) view.getTag(SecondaryResourceIds.firstId);
            if (unhandledKeyEventManager != null) {
                return unhandledKeyEventManager;
            }
            UnhandledKeyEventManager unhandledKeyEventManager2 = new UnhandledKeyEventManager();
            view.setTag(SecondaryResourceIds.firstId, unhandledKeyEventManager2);
            return unhandledKeyEventManager2;
        }

        /**
         * Returns false when tag secondId holds no list, an empty one, or only listeners that
         * leave the event unconsumed.
         */
        private boolean dispatchToListeners(View view, KeyEvent keyEvent) {
            ArrayList arrayList = (ArrayList) view.getTag(SecondaryResourceIds.secondId);
            if (arrayList != null) {
                // The most recently added listener is asked first; the first to consume the event
                // ends the dispatch.
                for (int size = arrayList.size() - 1; size >= 0; size--) {
                    if (((Predefined) arrayList.get(size)).onUnhandledKeyEvent(view, keyEvent)) {
                        return true;
                    }
                }
            }
            return false;
        }

        // marks every pending view and its ancestors
        private void refreshViewMap() {
            // Clearing first means old marks never survive; when nothing is pending the set stays
            // empty and findTargetView finds nothing.
            WeakHashMap weakHashMap = this.viewMap;
            if (weakHashMap != null) {
                weakHashMap.clear();
            }
            ArrayList views = pendingViews;
            if (views.isEmpty()) {
                return;
            }
            synchronized (views) {
                if (this.viewMap == null) {
                    this.viewMap = new WeakHashMap();
                }
                // Walking backward lets cleared entries be removed without shifting the indexes
                // still to visit.
                for (int index = views.size() - 1; index >= 0; index--) {
                    View view = (View) ((WeakReference) views.get(index)).get();
                    if (view == null) {
                        views.remove(index);
                    } else {
                        this.viewMap.put(view, Boolean.TRUE);
                        // Ancestors are marked too, so findTargetView can pass down through them
                        // to reach the pending view.
                        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
                            this.viewMap.put((View) parent, Boolean.TRUE);
                        }
                    }
                }
            }
        }

        /**
         * Only ACTION_DOWN (0) refreshes the marks and records a target; other actions search with
         * the marks left by the last down.
         */
        boolean dispatchKeyDown(View view, KeyEvent keyEvent) {
            if (keyEvent.getAction() == 0) {
                refreshViewMap();
            }
            View findTargetView = findTargetView(view, keyEvent);
            if (keyEvent.getAction() == 0) {
                int keyCode = keyEvent.getKeyCode();
                // Modifier keys are never remembered; example: a down for a letter key consumed by
                // view V stores a weak reference to V under that key code, replacing any earlier
                // entry.
                if (findTargetView != null && !KeyEvent.isModifierKey(keyCode)) {
                    getKeyTargets().put(keyCode, new WeakReference(findTargetView));
                }
            }
            return findTargetView != null;
        }

        /**
         * Returns false for an event object already seen here, so the same event is delivered
         * once.
         */
        boolean dispatchKeyUp(KeyEvent keyEvent) {
            Reference weakReference;
            int indexOfKey;
            WeakReference weakReference2 = this.lastEvent;
            if (weakReference2 != null && weakReference2.get() == keyEvent) {
                return false;
            }
            this.lastEvent = new WeakReference(keyEvent);
            SparseArray keyTargets = getKeyTargets();
            // ACTION_UP (1) takes and removes the remembered target for its key code; other
            // actions look it up without removing it.
            if (keyEvent.getAction() != 1 || (indexOfKey = keyTargets.indexOfKey(keyEvent.getKeyCode())) < 0) {
                weakReference = null;
            } else {
                weakReference = (WeakReference) keyTargets.valueAt(indexOfKey);
                keyTargets.removeAt(indexOfKey);
            }
            if (weakReference == null) {
                weakReference = (WeakReference) keyTargets.get(keyEvent.getKeyCode());
            }
            if (weakReference == null) {
                return false;
            }
            View view = (View) weakReference.get();
            // A collected target still counts as handled, and an attached target is reported
            // handled whatever its listeners return.
            if (view == null) {
                return true;
            }
            if (ViewCompat.isAttachedToWindow(view)) {
                dispatchToListeners(view, keyEvent);
            }
            return true;
        }
    }

    private static WeakHashMap weakViewMap = null;
    private static boolean checked = false;
    private static final AtomicInteger nextViewId = new AtomicInteger(1);

    static boolean dispatchUnhandledKeyDown(View view, KeyEvent keyEvent) {
        // From API 28 the platform View offers unhandled key event listeners itself, so no manager
        // is made.
        return Build.VERSION.SDK_INT >= 28 ? false : UnhandledKeyEventManager.obtainForView(view).dispatchKeyDown(view, keyEvent);
    }

    static boolean dispatchUnhandledKeyUp(View view, KeyEvent keyEvent) {
        return Build.VERSION.SDK_INT >= 28 ? false : UnhandledKeyEventManager.obtainForView(view).dispatchKeyUp(keyEvent);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static String getTransitionName(View view) {
        return view.getTransitionName();
    }

    public static boolean hasOverlappingRendering(View view) {
        return view.hasOverlappingRendering();
    }

    public static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener onApplyWindowInsetsListener) {
        if (onApplyWindowInsetsListener == null) {
            view.setOnApplyWindowInsetsListener(null);
        } else {
            // The adapter wraps the platform insets for the listener and unwraps its reply; a null
            // reply reaches the platform as null.
            view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override // android.view.View.OnApplyWindowInsetsListener
                public WindowInsets onApplyWindowInsets(View view2, WindowInsets windowInsets) {
                    WindowInsetsCompat wrap = WindowInsetsCompat.wrap(windowInsets);
                    return (WindowInsets) WindowInsetsCompat.unwrap(onApplyWindowInsetsListener.onApplyWindowInsets(view2, wrap));
                }
            });
        }
    }

    public static void setTransitionName(View view, String str) {
        view.setTransitionName(str);
    }
}
