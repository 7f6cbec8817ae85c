/*
 * Hooks the SMB plugin into the Flutter engine: after the default engine setup runs, a new
 * SmbPlugin registers its channel on that engine.
 */
package com.bit.world.file.management.app

import com.bit.world.file.management.app.smb.SmbPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        initMethodChannel(flutterEngine)
    }

    private fun initMethodChannel(flutterEngine: FlutterEngine) {
        SmbPlugin().registerChannel(flutterEngine)
    }
}
