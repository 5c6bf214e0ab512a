/*
 * Shows a screen with a single button that opens MainActivity. The launching intent is passed
 * through onNewIntent, which checks for a VIEW action that carries a data URI.
 */
package gps.tracker.beacon.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class WebServiceActivity extends Activity {

    private Button butOpenMainScreen = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_service_activity);

        Intent intent = getIntent();
        // Passing the launch intent to onNewIntent gives the first intent and later ones one
        // shared handling path.
        this.onNewIntent(intent);

        butOpenMainScreen = (Button)findViewById(R.id.butOpenMainScreen);

        butOpenMainScreen.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                startActivity( new Intent(getBaseContext(), MainActivity.class) );
            }
        });
    }

    protected void onNewIntent( Intent intent ) {

        String action  = intent.getAction();
        String dataStr = intent.getDataString();

        if( Intent.ACTION_VIEW.equals(action) && dataStr != null) {

        }
    }
}
