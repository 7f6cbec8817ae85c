// Stand-in for the Flutter engine (no registry here serves it): only the members that the app calls.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
