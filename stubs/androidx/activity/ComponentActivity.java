/*
 * Stand-in for AndroidX Activity's ComponentActivity (its AAR is not served here), over the
 * platform's startActivityForResult and onActivityResult: each registered contract gets its own
 * request code, and a result with that code is parsed by the contract and handed to the callback.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

public class ComponentActivity extends Activity {

    private static final int FIRST_REQUEST_CODE = 0x10000;

    private interface PendingResult {
        void deliver(int resultCode, Intent data);
    }

    private final SparseArray<PendingResult> pendingResults = new SparseArray<>();

    public <I, O> ActivityResultLauncher<I> registerForActivityResult(ActivityResultContract<I, O> contract,
                                                                      ActivityResultCallback<O> callback) {
        int requestCode = FIRST_REQUEST_CODE + pendingResults.size();
        pendingResults.put(requestCode, (resultCode, data) ->
                callback.onActivityResult(contract.parseResult(resultCode, data)));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(ComponentActivity.this, input), requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PendingResult pending = pendingResults.get(requestCode);
        if (pending != null) {
            pending.deliver(resultCode, data);
        }
    }
}
