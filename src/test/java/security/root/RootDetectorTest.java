package security.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RootDetectorTest {

    // Hands the command probe a query of the test's own rule set in place of the table's.
    @Implements(StringTable.class)
    public static class ShadowStringTable {
        @Implementation
        protected static String decodeOffsetIndex() {
            return "/r/c";
        }
    }

    @Test
    public void inputThatFailsVerificationEndsInTheErrorStatus() {
        // The shipped verification key is a placeholder, so no input gets past the signature.
        CheckResult result = RootDetector.checkRoot("A".repeat(256) + "00112233");
        assertEquals(-4605, result.getCode());
        assertNull(result.getException());
    }

    @Test
    public void malformedInputIsRejectedBeforeVerification() {
        assertEquals(-4602, RootDetector.checkRoot(null).getCode());
        assertEquals(-4603, RootDetector.checkRoot("A".repeat(255)).getCode());
        assertEquals(-4604, RootDetector.checkRoot("a".repeat(256)).getCode());
    }

    @Test
    @Config(shadows = ShadowStringTable.class, instrumentedPackages = "security.root")
    public void commandProbeGoesOnPastABinaryThatFailsToStart() {
        // The missing binary comes first in the map's order; "true" then exits with the listed 0.
        String rules = "<r><c><k>/nonexistent/su</k><v>0</v></c><c><k>true</k><v>0</v></c></r>";
        boolean found = ReflectionHelpers.callStaticMethod(RootDetector.class, "hasSuspiciousCommand",
                ClassParameter.from(String.class, rules));
        assertTrue(found);
    }
}
