/*
 * Three phases held in SendState.phase for the send screen's display state.
 */
package jp.solvitix.sossignal

enum class Phase { COUNTDOWN, SENDING, DONE }
