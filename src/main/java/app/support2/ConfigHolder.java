package app.support2;

import android.content.Context;

/**
 * Makes a value for a context; ContextValueProvider calls it on every get.
 */
interface ConfigHolder {
    Object create(Context context);
}
