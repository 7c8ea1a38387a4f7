/*
 * Validates three rule sets and turns each into a one-bit vote, packing them into a byte. evaluate
 * validates all three sets before computing any vote, so an invalid set produces an exception and
 * no partial result. Each validator applies the same checks but reports its own code range, so a
 * code identifies which argument failed. Errors other than ValidationException, such as a list
 * element that is not a Rule, are wrapped with code -5050.
 */
package app.scoring;

import java.util.Vector;

/**
 * Stateless utility class for validating rules and making votes.
 */
@SuppressWarnings("UseOfObsoleteCollectionType")
public abstract class VoteEvaluator {

    /**
     * Bounds are inclusive, so threshold and weights of exactly 0 or 1 pass; an empty rule list
     * also passes.
     */
    private static void validateFirst(RuleSet ruleSet) throws ValidationException {
        if (ruleSet == null) {
            throw new ValidationException(-5051);
        }

        Vector rules = ruleSet.getRules();
        if (rules == null) {
            throw new ValidationException(-5052);
        }

        float threshold = ruleSet.getThreshold();
        if (threshold < 0.0f || threshold > 1.0f) {
            throw new ValidationException(-5053);
        }

        // A non-Rule element fails the cast here, and evaluate wraps that as -5050.
        for (int i = 0; i < rules.size(); i++) {
            Rule rule = (Rule) rules.elementAt(i);
            if (rule == null) {
                throw new ValidationException(-5054);
            }
            float weight = rule.getWeight();
            if (weight < 0.0f || weight > 1.0f) {
                throw new ValidationException(-5055);
            }
        }
    }

    private static void validateSecond(RuleSet ruleSet) throws ValidationException {
        if (ruleSet == null) {
            throw new ValidationException(-5056);
        }

        Vector rules = ruleSet.getRules();
        if (rules == null) {
            throw new ValidationException(-5057);
        }

        float threshold = ruleSet.getThreshold();
        if (threshold < 0.0f || threshold > 1.0f) {
            throw new ValidationException(-5058);
        }

        for (int i = 0; i < rules.size(); i++) {
            Rule rule = (Rule) rules.elementAt(i);
            if (rule == null) {
                throw new ValidationException(-5059);
            }
            float weight = rule.getWeight();
            if (weight < 0.0f || weight > 1.0f) {
                throw new ValidationException(-5060);
            }
        }
    }

    private static void validateThird(RuleSet ruleSet) throws ValidationException {
        if (ruleSet == null) {
            throw new ValidationException(-5061);
        }

        Vector rules = ruleSet.getRules();
        if (rules == null) {
            throw new ValidationException(-5062);
        }

        float threshold = ruleSet.getThreshold();
        if (threshold < 0.0f || threshold > 1.0f) {
            throw new ValidationException(-5063);
        }

        for (int i = 0; i < rules.size(); i++) {
            Rule rule = (Rule) rules.elementAt(i);
            if (rule == null) {
                throw new ValidationException(-5064);
            }
            float weight = rule.getWeight();
            if (weight < 0.0f || weight > 1.0f) {
                throw new ValidationException(-5065);
            }
        }
    }

    /**
     * Sums the weights of enabled rules only and votes 1 when the sum strictly exceeds the
     * threshold. For example, enabled weights 0.5 and 0.25 give 0.75, which votes 1 against
     * threshold 0.5 and 0 against threshold 0.75. The sum can exceed 1 because each weight may be
     * up to 1.
     */
    private static byte computeVote(RuleSet ruleSet) {
        Vector rules = ruleSet.getRules();
        float total = 0.0f;

        for (int i = 0; i < rules.size(); i++) {
            Rule rule = (Rule) rules.elementAt(i);
            if (rule.isEnabled()) {
                total += rule.getWeight();
            }
        }

        return total > ruleSet.getThreshold() ? (byte) 1 : 0;
    }

    public static byte evaluate(RuleSet a, RuleSet b, RuleSet c) throws ValidationException {
        try {
            validateFirst(a);
            validateSecond(b);
            validateThird(c);

            byte votesA = computeVote(a);
            byte votesB = computeVote(b);
            byte votesC = computeVote(c);

            // Places a in bit 2, b in bit 1 and c in bit 0, giving 0 to 7; votes 1, 0, 1 give 5.
            return (byte) ((votesA << 2) + (votesB << 1) + votesC);
        } catch (ValidationException ve) {
            throw sneakyThrow(ve);
        } catch (Exception cause) {
            throw sneakyThrow(new ValidationException(-5050, cause));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
