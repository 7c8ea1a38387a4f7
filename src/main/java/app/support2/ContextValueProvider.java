/*
 * Adapts a ConfigHolder and a Context into a Supplier: every get call passes the stored context to
 * the holder's create method, and nothing is cached in this class.
 */
package app.support2;

import android.content.Context;
import app.instanceid.Supplier;

final class ContextValueProvider implements Supplier
{
    private final ConfigHolder config;
    private final Context context;

    private ContextValueProvider(ConfigHolder config, Context context)
    {
        this.config = config;
        this.context = context;
    }

    public static Supplier create(ConfigHolder config, Context context)
    {
        return new ContextValueProvider(config, context);
    }

    @Override
    public Object get()
    {
        return this.config.create(this.context);
    }
}
