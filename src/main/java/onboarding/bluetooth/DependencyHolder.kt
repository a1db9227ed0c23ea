/*
 * Shared nullable holders for Lottie animation compositions, each null until assigned.
 */
package onboarding.bluetooth

import com.airbnb.lottie.LottieComposition

var bluetoothComposition: LottieComposition?=null
var headingComposition: LottieComposition?=null
var locationComposition: LottieComposition?=null
