/*
 * Status of one Step; a new Step starts as WAITING by default.
 */
package jp.solvitix.sossignal

enum class StepStatus { WAITING, RUNNING, OK, FAILED, SKIPPED }
