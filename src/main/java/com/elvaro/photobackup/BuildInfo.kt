package com.elvaro.photobackup

/**
 * A const val, so every use is inlined as a literal at compile time.
 */
object BuildInfo {
  /** The product version. */
  const val VERSION = "3.0.1"
}
