package errors;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

/** Runs a call that must fail with a CodedException and returns its code (the class has no getter). */
public final class Codes {
    public interface Call {
        void run() throws Exception;
    }

    public static int codeOf(Call call) throws Exception {
        try {
            call.run();
        } catch (CodedException e) {
            Field code = CodedException.class.getDeclaredField("code");
            code.setAccessible(true);
            return code.getInt(e);
        }
        fail("no CodedException");
        return 0;
    }
}
