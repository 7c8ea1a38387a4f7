/*
 * Exposes a score and scoring version from a platform subclass registered in the static instance;
 * getInstance throws IllegalStateException until then.
 */
package app.activation;

public abstract class AbstractScoringManager {

    protected static AbstractScoringManager instance;

    public abstract int getScore();

    public abstract String getScoringVersion();

    public static AbstractScoringManager getInstance() {
        if (instance != null) {
            return instance;
        }

        throw new IllegalStateException("AbstractScoringManager not initialized");
    }

}
