/*
 * Declares Problem as an empty singleton object with no members.
 */
package com.elvaro.photobackup.server.model

object Problem {
}
