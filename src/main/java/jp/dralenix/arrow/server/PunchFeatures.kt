/*
 * Marker annotation kept at run time so reflection can read it.
 */
package jp.dralenix.arrow.server

@Retention(AnnotationRetention.RUNTIME)
annotation class PunchFeatures
