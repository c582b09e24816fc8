/*
 * Holds one shared keyboard-mode flag; being volatile, each write is seen by reads on any thread.
 */
package com.privonia.app.ui.common

object NavInput {
    @Volatile var keyboardMode = false
}
