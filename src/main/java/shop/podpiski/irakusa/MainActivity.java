/*
 * Launch screen with no UI of its own: it runs gateway discovery on a background thread, then
 * starts GatewayActivity with the chosen origin and finishes itself.
 */
package shop.podpiski.irakusa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread(() -> {
            String origin = GatewayConnection.discover(getApplicationContext());
            runOnUiThread(() -> {
                // Skips navigation if the activity was closed while discovery ran.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Intent intent = new Intent(this, GatewayActivity.class);
                intent.putExtra(GatewayConnection.ORIGIN_EXTRA, origin);
                startActivity(intent);
                finish();
            });
        }, "irakusa-gateway").start();
    }
}
