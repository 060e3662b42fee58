/*
 * Writes the activity's videoSeen and videoPosition fields into a Bundle and reads them back,
 * keyed "VideoSeen" and "VideoPosition" through an InjectionHelper. The keys restore reads must
 * match the ones save writes.
 */
package com.ralridex.yankeecandle.activity

import android.os.Bundle

import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector

class `VideoOptionsActivity$$StateSaver`<T : VideoOptionsActivity> : Injector.Object<T>() {

	public override fun save(target: T, state: Bundle) {
		HELPER.putBoolean(state,"VideoSeen",target.videoSeen)
		HELPER.putInt(state,"VideoPosition",target.videoPosition)
	}

	public override fun restore(target: T, state: Bundle) {
		target.videoSeen=HELPER.getBoolean(state,"VideoSeen")
		target.videoPosition=HELPER.getInt(state,"VideoPosition")
	}

	companion object {

		private val BUNDLERS = HashMap<String,Bundler<*>>()
		private val HELPER = InjectionHelper("com.ralridex.yankeecandle.activity.VideoOptionsActivity\$\$StateSaver",BUNDLERS)
	}
}
