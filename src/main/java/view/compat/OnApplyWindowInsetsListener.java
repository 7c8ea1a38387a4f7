/*
 * Insets callback using WindowInsetsCompat; ViewCompat adapts it to the platform listener.
 */
package view.compat;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
