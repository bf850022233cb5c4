/*
 * Carries the string resource id explaining why a profile file failed.
 */
package com.telvono.app.core

import java.io.IOException

class ProfileFileProblem(val messageId: Int) : IOException()
