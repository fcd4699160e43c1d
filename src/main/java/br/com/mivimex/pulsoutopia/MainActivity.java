/*
 * Registers the alarm plugin before super.onCreate builds the Capacitor bridge.
 */
package br.com.mivimex.pulsoutopia;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AlarmSchedulerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
