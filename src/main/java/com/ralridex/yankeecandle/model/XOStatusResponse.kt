/*
 * Top-level status wrapper whose services block may be null when absent.
 */
package com.ralridex.yankeecandle.model

class XOStatusResponse(val services: XOStatusServices?)
