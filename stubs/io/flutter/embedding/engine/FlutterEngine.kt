// Stand-in for the Flutter engine (no registry here serves it): only the members that the app calls.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
