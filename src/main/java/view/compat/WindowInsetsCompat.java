/*
 * Wraps a platform WindowInsets held as an Object so ViewCompat can pass insets to listeners and
 * back; null stays null across wrap and unwrap.
 */
package view.compat;

import android.view.WindowInsets;

public class WindowInsetsCompat {
    /**
     * Any object may be stored through wrap, but consumeSystemInsets and the inset getters cast it
     * to WindowInsets.
     */
    private final Object platformInsets;

    private WindowInsetsCompat(Object obj) {
        this.platformInsets = obj;
    }

    static WindowInsetsCompat wrap(Object obj) {
        if (obj == null) {
            return null;
        }
        return new WindowInsetsCompat(obj);
    }

    static Object unwrap(WindowInsetsCompat windowInsetsCompat) {
        if (windowInsetsCompat == null) {
            return null;
        }
        return windowInsetsCompat.platformInsets;
    }

    /**
     * Returns a new wrapper around the insets the platform returns, leaving this wrapper's object
     * in place.
     */
    public WindowInsetsCompat consumeSystemInsets() {
        Object obj = this.platformInsets;
        return new WindowInsetsCompat(((WindowInsets) obj).consumeSystemWindowInsets());
    }

    /**
     * Equality and hashing delegate to the wrapped object, with a null object hashing to 0, so
     * wrappers of equal insets are equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WindowInsetsCompat windowInsetsCompat = (WindowInsetsCompat) obj;
        Object obj2 = this.platformInsets;
        Object obj3 = windowInsetsCompat.platformInsets;
        return obj2 == null ? obj3 == null : obj2.equals(obj3);
    }

    public int getSystemWindowInsetBottom2() {
        return ((WindowInsets) this.platformInsets).getSystemWindowInsetBottom();
    }

    public int getSystemWindowInsetLeft2() {
        return ((WindowInsets) this.platformInsets).getSystemWindowInsetLeft();
    }

    public int getSystemWindowInsetRight2() {
        return ((WindowInsets) this.platformInsets).getSystemWindowInsetRight();
    }

    public int getSystemWindowInsetTop2() {
        return ((WindowInsets) this.platformInsets).getSystemWindowInsetTop();
    }

    public int hashCode() {
        Object obj = this.platformInsets;
        if (obj == null) {
            return 0;
        }
        return obj.hashCode();
    }
}
