package R;

import android.os.Bundle;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * One request to the service: sent as a Message with what and arg1 = id, its data under "data";
 * the reply with the same id completes the task in result.
 */
abstract class Request {
    final int id;
    final int what;
    final Bundle data;
    final TaskCompletionSource<Object> result = new TaskCompletionSource<>();

    Request(int id, int what, Bundle data) {
        this.id = id;
        this.what = what;
        this.data = data;
    }

    abstract void handleResponse(Bundle data);

    abstract boolean isOneWay();

    void complete(Object value) {
        result.setResult(value);
    }

    void fail(IpcException error) {
        result.setException(error);
    }

    @Override
    public String toString() {
        return "Request { what=" + what + " id=" + id + " oneWay=" + isOneWay() + "}";
    }
}
