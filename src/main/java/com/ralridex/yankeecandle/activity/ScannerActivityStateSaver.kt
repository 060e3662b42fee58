/*
 * Copies ScannerActivity's currentScanningTip and timeElapsed into a Bundle in save and back onto
 * the activity in restore, under the same two keys each way.
 */
package com.ralridex.yankeecandle.activity

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import com.ralridex.yankeecandle.component.ScanTip
import java.util.HashMap

// State saver for ScannerActivity; the class name is looked up by StateSaver
class `ScannerActivity$$StateSaver`<T : ScannerActivity> : Injector.Object<T>() {

  override fun save(target: T, state: Bundle) {
    HELPER.putSerializable(state, "CurrentScanningTip", target.currentScanningTip)
    HELPER.putInt(state, "TimeElapsed", target.timeElapsed)
  }

  override fun restore(target: T, state: Bundle) {
    // The nullable cast means a bundle without the tip key restores currentScanningTip as null.
    target.currentScanningTip = HELPER.getSerializable(state, "CurrentScanningTip") as ScanTip?
    target.timeElapsed = HELPER.getInt(state, "TimeElapsed")
  }

  companion object {
    private val BUNDLERS = HashMap<String, Bundler<*>>()
    private val HELPER =
        InjectionHelper("com.ralridex.yankeecandle.activity.ScannerActivity\$\$StateSaver", BUNDLERS)
  }
}
