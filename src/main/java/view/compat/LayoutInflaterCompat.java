/*
 * Installs a Factory2 on a LayoutInflater by delegating directly to the platform setFactory2.
 */
package view.compat;

import android.view.LayoutInflater;

public abstract class LayoutInflaterCompat {
    public static void setFactory(LayoutInflater layoutInflater, LayoutInflater.Factory2 factory) {
        layoutInflater.setFactory2(factory);
    }
}
