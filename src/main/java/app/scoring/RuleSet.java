package app.scoring;

import java.util.Vector;

/**
 * Represents a ruleset, consisting of an ordered list of rule and a threshold.
 */
@SuppressWarnings("UseOfObsoleteCollectionType")
public class RuleSet {
    private Vector rules;
    private float threshold;

    /**
     * Keeps the given vector itself, so later changes to it show through getRules. No range checks
     * are made here; VoteEvaluator does them.
     */
    public RuleSet(Vector rules, float threshold) {
        this.rules = rules;
        this.threshold = threshold;
    }

    public Vector getRules() {
        return rules;
    }

    public float getThreshold() {
        return threshold;
    }
}
