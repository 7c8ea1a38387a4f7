package app.scoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Vector;
import org.junit.Test;

public class VoteEvaluatorTest {

    private static RuleSet set(float threshold, Rule... rules) {
        Vector<Rule> list = new Vector<>();
        for (Rule rule : rules) {
            list.add(rule);
        }
        return new RuleSet(list, threshold);
    }

    @Test
    public void packsPassingAndFailingVotesIntoBits() throws Exception {
        RuleSet passing = set(0.5f, new Rule(true, 0.4f), new Rule(true, 0.3f), new Rule(false, 0.9f));
        RuleSet failing = set(0.5f, new Rule(true, 0.2f), new Rule(false, 0.9f));
        RuleSet atThreshold = set(0.5f, new Rule(true, 0.5f));
        assertEquals(5, VoteEvaluator.evaluate(passing, failing, passing));
        assertEquals(2, VoteEvaluator.evaluate(atThreshold, passing, failing));
    }

    @Test
    public void reportsWhichRuleSetFailedValidation() {
        RuleSet valid = set(0.5f, new Rule(true, 0.4f));
        try {
            VoteEvaluator.evaluate(valid, set(0.5f, new Rule(true, 1.5f)), valid);
            fail("weight above 1 accepted");
        } catch (Exception e) {
            assertEquals(-5060, ((ValidationException) e).getCode());
        }
    }
}
