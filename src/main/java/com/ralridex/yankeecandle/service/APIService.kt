package com.ralridex.yankeecandle.service

import io.reactivex.disposables.Disposable

/**
 * Top-level and mutable, so any code in this package can replace or clear it. It is null until
 * assigned.
 */
var disposable: Disposable? = null
