package onboarding.bluetooth

import v0.d_2

/**
 * Shared top-level slots, null until assigned; readers must handle null.
 */
var first: d_2?=null
var second: d_2?=null
var third: d_2?=null
