@file:JvmName("TagRulesKt")

package com.elvaro.photobackup.server.service

/** Returns true if this tag name is a reserved system tag. */
internal fun isReservedTag(name: String): Boolean = TagRules.isReservedTag(name)
