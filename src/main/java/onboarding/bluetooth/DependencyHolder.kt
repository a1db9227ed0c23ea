package onboarding.bluetooth

import com.airbnb.lottie.LottieComposition

/**
 * Shared top-level slots, null until assigned; readers must handle null.
 */
var first: LottieComposition?=null
var second: LottieComposition?=null
var third: LottieComposition?=null
