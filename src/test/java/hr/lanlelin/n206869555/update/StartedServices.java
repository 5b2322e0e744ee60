package hr.lanlelin.n206869555.update;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does Android's part under Robolectric, which only records started services. */
final class StartedServices {

    private StartedServices() {
    }

    /**
     * Hands each intent the app starts to UpdateService, until none is left,
     * and returns the result codes the service sent back to the app.
     */
    static List<Integer> handOn() {
        List<Integer> results = new ArrayList<>();
        Intent intent;
        // Loops because a service run may start further services, and those are handed on too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ResultReceiver app = intent.getParcelableExtra(UpdateService.EXTRA_RECEIVER);
            // A ResultReceiver with no handler runs onReceiveResult on the sending thread, so
            // results arrive before this returns.
            intent.putExtra(UpdateService.EXTRA_RECEIVER, new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    results.add(resultCode);
                    app.send(resultCode, resultData);
                }
            });
            // Called directly because Robolectric never runs the service's work itself.
            Robolectric.buildService(UpdateService.class, intent).create().get().onHandleIntent(intent);
        }
        return results;
    }
}
