/*
 * One service's status and reason, both kept as nullable plain strings.
 */
package com.ralridex.yankeecandle.model

class XOStatus(val status: String?, val reason: String?)
