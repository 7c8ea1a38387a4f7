package app.scoring;

/**
 * Represents a rule, consisting of an enabled flag and a weight value.
 */
public class Rule {
    private boolean enabled;
    private float weight;

    /**
     * The weight is not range-checked here; VoteEvaluator requires it to be in [0, 1].
     */
    public Rule(boolean enabled, float weight) {
        this.enabled = enabled;
        this.weight = weight;
    }

    public float getWeight() {
        return weight;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
