/*
 * An IOException naming the core whose native call overran its deadline.
 */
package com.telvono.app.vpn

import java.io.IOException

internal class NativeCoreTimeoutException(coreName: String) :
    IOException("$coreName native operation deadline exceeded")
